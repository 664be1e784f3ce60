package com.norsavo.phoenixshop.pricing;

import com.norsavo.phoenixshop.crafting.Ingredient;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.Recipe;
import com.norsavo.phoenixshop.crafting.RecipeGraph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * The computed costs of everything craftable under one {@link Economy}.
 * <p>
 * Base values are scaled by the economy's price level and then spread over the
 * {@link RecipeGraph}: whenever an item's cost is set or lowered, every recipe
 * using it is recomputed, and an output's cost is replaced when a recipe makes
 * it cheaper by more than {@link #SETTLED}.
 * <p>
 * A recipe's cost per output = (sum of cheapest ingredient cost x amount x
 * {@link #MARKUP}) / output amount.
 */
public class PriceBook {

    /** Cost improvements below this are ignored. */
    private static final double SETTLED = 1.0e-6;

    /** What a shop charges over its cheapest crafting path. */
    private static final double MARKUP = 1.15;

    private final RecipeGraph graph;
    private final Economy economy;

    /** Per-item cost in coins, already scaled by the economy's price level. */
    private final Map<ItemKey, Double> costs = new HashMap<>();

    /**
     * All costs are computed here, once; later price lookups only read the finished map.
     */
    public PriceBook(RecipeGraph graph, Map<Material, Double> values, Economy economy) {
        this.graph = graph;
        this.economy = economy;
        spread(values);
    }

    /** What buying one of this costs, rounded up; {@code null} when it has no positive cost. */
    public Double buyPrice(ItemKey key) {
        Double cost = costs.get(key);
        if (cost == null) {
            return null;
        }
        // Buying rounds up, so the shop never charges below the computed cost.
        double buy = round(cost, true);
        // A zero cost rounds to zero and is reported as unpriced rather than free.
        return buy <= 0 ? null : buy;
    }

    /**
     * What selling one of this pays back -- the economy's share of the cost,
     * rounded down. {@code null} when that comes to nothing or no cost is known.
     */
    public Double sellPrice(ItemKey key) {
        Double cost = costs.get(key);
        if (cost == null) {
            return null;
        }
        // Selling rounds down, so a payout never exceeds the economy's share of the cost.
        double sell = round(cost * economy.getSellBack(), false);
        return sell <= 0 ? null : sell;
    }

    /**
     * Base values override nothing computed, since they are put first; a recipe may still replace
     * one later when it comes out cheaper.
     */
    private void spread(Map<Material, Double> values) {
        Deque<ItemKey> queue = new ArrayDeque<>();

        for (Map.Entry<Material, Double> base : values.entrySet()) {
            ItemKey key = ItemKey.of(base.getKey());
            // Base 10 under OP becomes 200 before any recipe sees it.
            costs.put(key, base.getValue() * economy.getPriceLevel());
            queue.add(key);
        }

        // Each pop re-prices every recipe using that item; an output is requeued only on a real
        // drop, so costs only fall and the loop ends once no recipe improves anything.
        while (!queue.isEmpty()) {
            ItemKey settled = queue.poll();

            for (Recipe recipe : graph.usesOf(settled)) {
                Double made = costOf(recipe);
                if (made == null) {
                    continue;
                }

                Double known = costs.get(recipe.getOutput());
                // The tolerance stops two recipes that make each other from requeueing forever
                // over rounding-level gains.
                if (known != null && made >= known - SETTLED) {
                    continue;
                }

                costs.put(recipe.getOutput(), made);
                queue.add(recipe.getOutput());
            }
        }
    }

    /** Cost of one output of {@code recipe}, or {@code null} while an input is unpriced. */
    private Double costOf(Recipe recipe) {
        double total = 0;

        for (Ingredient ingredient : recipe.getIngredients()) {
            Double cheapest = cheapest(ingredient);
            // One unpriced ingredient leaves the whole recipe unpriced; it is retried when that
            // ingredient gets a cost.
            if (cheapest == null) {
                return null;
            }
            total += cheapest * ingredient.getAmount();
        }

        // Example: 3 ingredients at 2.0 with a 1.15 markup, making 2, gives 6 x 1.15 / 2 = 3.45
        // each.
        return total * MARKUP / recipe.getAmount();
    }

    private Double cheapest(Ingredient ingredient) {
        Double best = null;
        for (ItemKey option : ingredient.getOptions()) {
            Double cost = costs.get(option);
            // Ingredients accepting several items are priced by whichever option is currently
            // cheapest.
            if (cost != null && (best == null || cost < best)) {
                best = cost;
            }
        }
        return best;
    }

    /**
     * Rounds a coin amount to a clean number, with a step growing by magnitude.
     */
    private static double round(double value, boolean up) {
        double step = stepFor(value);
        // Example: 3.45 with step 0.50 rounds up to 3.50 and down to 3.00; 1234 with step 25
        // rounds up to 1250.
        double steps = up ? Math.ceil(value / step) : Math.floor(value / step);
        // Clears floating-point noise from steps x step, e.g. 0.15000000000000002, back to two
        // decimals.
        return Math.round(steps * step * 100.0) / 100.0;
    }

    private static double stepFor(double value) {
        if (value < 1) {
            return 0.05;
        }
        if (value < 10) {
            return 0.50;
        }
        if (value < 100) {
            return 1;
        }
        if (value < 1_000) {
            return 5;
        }
        if (value < 10_000) {
            return 25;
        }
        return 100;
    }
}
