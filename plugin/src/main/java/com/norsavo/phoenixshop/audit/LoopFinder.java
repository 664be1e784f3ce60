/*
 * Finds, for one price table, each sellable item whose best sell price beats the cheapest way to
 * obtain it. find passes every sellable key to check, which asks acquire for the cheapest Route.
 * acquire, make and cheapest recurse through the recipe graph, spending one step per recipe and
 * caching results per remaining step count. check then replays the route through collect to total
 * the leaf purchases, build the readable chain and produce a MoneyLoop. The cache is filled from
 * this instance's one table, so it belongs to that table alone.
 */
package com.norsavo.phoenixshop.audit;

import com.norsavo.phoenixshop.crafting.Ingredient;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.Recipe;
import com.norsavo.phoenixshop.crafting.RecipeGraph;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One pass over one price table. For every sellable item it looks for the
 * cheapest way to obtain it, buying or crafting, and reports the item when
 * selling it earns more than obtaining it costs.
 */
public class LoopFinder {

    /**
     * Deepest recipe nesting a route may use; acquire starts with this budget, and routes holds
     * one cache for each value from 0 up to this, five maps in all.
     */
    private static final int MAX_STEPS = 4;

    /** Profit below this is not reported as a loop. */
    private static final double WORTH_REPORTING = 0.01d;

    private final RecipeGraph graph;
    private final PriceTable prices;

    /** Cached cheapest routes, one map per remaining step budget. */
    private final List<Map<ItemKey, Route>> routes = new ArrayList<>();

    public LoopFinder(RecipeGraph graph, PriceTable prices) {
        this.graph = graph;
        this.prices = prices;

        for (int set = 0; set <= MAX_STEPS; set++)
            routes.add(new HashMap<>());
    }

    public List<MoneyLoop> find() {
        List<MoneyLoop> loops = new ArrayList<>();

        for (ItemKey key : prices.sellable()) {
            MoneyLoop found = check(key);

            if (found != null)
                loops.add(found);
        }

        return loops;
    }

    /**
     * Returns null when nothing can obtain the item or the sale does not beat the route's per-unit
     * cost. The loop is priced over one batch: the route recipe's output amount, or 1 for a plain
     * purchase.
     */
    private MoneyLoop check(ItemKey output) {
        PriceTable.Offer outlet = prices.sellOffer(output);
        Route route = acquire(output, MAX_STEPS);

        if (route == null)
            return null;

        if (outlet.getUnit() <= route.getCost())
            return null;

        double batch = route.getRecipe() == null ? 1d : route.getRecipe().getAmount();

        Map<ItemKey, Double> bought = new LinkedHashMap<>();
        List<String> chain = new ArrayList<>();

        // Fills bought with leaf quantities for one batch, and chain with craft lines, outermost
        // craft first.
        collect(route, batch, bought, chain);

        double spend = 0d;
        List<String> chainSteps = new ArrayList<>();
        Set<String> causes = new LinkedHashSet<>();

        for (Map.Entry<ItemKey, Double> purchase : bought.entrySet()) {
            PriceTable.Offer offer = prices.buyOffer(purchase.getKey());
            // Spend is recomputed from the cheapest buy offer of each leaf, times the quantity the
            // batch needs.
            double cost = purchase.getValue() * offer.getUnit();

            spend += cost;
            causes.addAll(offer.getCauses());

            chainSteps.add(Translations.t("audit.step.buy",
                    "%amount%", Amounts.format(purchase.getValue()),
                    "%item%", purchase.getKey().getName(),
                    "%price%", money(cost))[0]);
        }

        /* Leaves first, the way the route is actually built. */
        Collections.reverse(chain);
        chainSteps.addAll(chain);

        double revenue = batch * outlet.getUnit();

        chainSteps.add(Translations.t("audit.step.sell",
                "%amount%", Amounts.format(batch),
                "%item%", output.getName(),
                "%price%", money(revenue))[0]);

        // Profits under one hundredth are dropped, for example revenue 4.005 against spend 4.0.
        if (revenue - spend < WORTH_REPORTING)
            return null;

        causes.addAll(outlet.getCauses());

        // Dividing the route cost by the sell multiplier turns it back into a list price: a cost
        // of 0.2 under a doubled sell price suggests a listed unit of 0.1.
        return new MoneyLoop(prices.getCurrency(), output, outlet.getShop(), outlet.getItem(),
                spend, revenue, chainSteps,
                closingPrice(route.getCost() / outlet.getMultiplier(), outlet.getItem().getSellAmount()),
                new ArrayList<>(causes));
    }

    private String money(double amount) {
        return prices.getCurrency().format(amount);
    }

    /**
     * Sell price for the given amount at which the cheapest route stops
     * paying, with the unit price rounded down to cents.
     */
    private double closingPrice(double costPerUnit, int amount) {
        // Example: a cost of 0.123 per unit for a sale of 64 floors to 0.12, and 0.12 times 64
        // gives 7.68.
        double quote = Math.floor(costPerUnit * 100d) / 100d;

        return Math.round(quote * amount * 100d) / 100d;
    }

    /**
     * Walks a route depth first. A bought leaf adds its quantity to bought, merging repeats of the
     * same key. A crafted node adds one craft line and recurses with the quantity its runs need,
     * relying on parts being index aligned with the ingredients.
     */
    private void collect(Route route, double quantity, Map<ItemKey, Double> bought, List<String> chain) {
        Recipe recipe = route.getRecipe();

        if (recipe == null) {
            bought.merge(route.getKey(), quantity, Double::sum);
            return;
        }

        // Example: 4 wanted from a recipe making 2 is 2 runs, so an ingredient of amount 3 asks
        // for 6.
        double runs = quantity / recipe.getAmount();

        chain.add(Translations.t("audit.step.craft",
                "%kind%", StringUtil.humanize(recipe.getKind()),
                "%amount%", Amounts.format(quantity),
                "%item%", route.getKey().getName())[0]);

        for (int i = 0; i < recipe.getIngredients().size(); i++) {
            Ingredient ingredient = recipe.getIngredients().get(i);

            collect(route.getParts().get(i), runs * ingredient.getAmount(), bought, chain);
        }
    }

    /**
     * Returns the cheaper of buying the key or any recipe that makes it, or null when neither
     * works. Misses are cached per step count as well, so a null is remembered too.
     */
    private Route acquire(ItemKey key, int steps) {
        Map<ItemKey, Route> known = routes.get(steps);

        if (known.containsKey(key))
            return known.get(key);

        /*
         * Every recipe step uses up one of the remaining steps, so recipes
         * that make each other cannot recurse forever.
         */
        Double listed = prices.buyPrice(key);
        Route best = listed == null ? null : new Route(key, listed, null, Collections.emptyList());

        // With no steps left, only a direct purchase counts.
        if (steps > 0) {
            for (Recipe recipe : graph.waysToMake(key)) {
                Route made = make(key, recipe, steps - 1);

                // Ties keep the earlier choice, so a purchase wins over an equally cheap craft.
                if (made != null && (best == null || made.getCost() < best.getCost()))
                    best = made;
            }
        }

        known.put(key, best);
        return best;
    }

    /**
     * An ingredient with no route makes the whole recipe unusable. The cost is the summed
     * ingredient cost per batch divided by the output amount: ingredients at 1.5 times 2 and 1
     * times 1 making 4 cost 1.0 each.
     */
    private Route make(ItemKey key, Recipe recipe, int steps) {
        List<Route> parts = new ArrayList<>();
        double perBatch = 0d;

        for (Ingredient ingredient : recipe.getIngredients()) {
            Route part = cheapest(ingredient, steps);

            if (part == null)
                return null;

            parts.add(part);
            perBatch += part.getCost() * ingredient.getAmount();
        }

        return new Route(key, perBatch / recipe.getAmount(), recipe, parts);
    }

    /**
     * An ingredient's options are alternatives; the cheapest obtainable one is used, or null when
     * none can be obtained.
     */
    private Route cheapest(Ingredient ingredient, int steps) {
        Route best = null;

        for (ItemKey option : ingredient.getOptions()) {
            Route route = acquire(option, steps);

            if (route != null && (best == null || route.getCost() < best.getCost()))
                best = route;
        }

        return best;
    }

}
