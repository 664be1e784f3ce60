package com.norsavo.phoenixshop.audit;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.crafting.RecipeGraph;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reads the shops from the server thread and then does the pathfinding over
 * plain data off it.
 */
@RequiredArgsConstructor
public class LoopScanner {

    /** Thirty seconds. */
    private static final long FRESH_FOR = 30_000L;

    /**
     * Shop and recipe data is read only inside the sync tasks in scan.
     */
    private final PhoenixShop plugin;

    @Getter
    private volatile int lastCount = -1;
    private volatile long checkedAt;

    /**
     * Whether a check has finished within the freshness window and has not
     * been invalidated since.
     */
    public boolean isFresh() {
        // A lastCount of -1 means the result has been invalidated or no scan has run yet.
        return lastCount >= 0 && System.currentTimeMillis() - checkedAt < FRESH_FOR;
    }

    public void invalidate() {
        lastCount = -1;
    }

    /**
     * Reads shops and recipes on the server thread, searches for loops off
     * it, and hands the result back on the server thread.
     */
    public void scan(Consumer<List<MoneyLoop>> whenDone) {
        // Shops, hooks and recipes are read on the server thread. Only the resulting graph and
        // tables go to the async task.
        plugin.getScheduler().runSync(() -> {
            ItemKeys keys = new ItemKeys(plugin.getHookRegistry());

            RecipeGraph graph = new RecipeGraph();
            graph.load(keys);

            Tables tables = read(keys);

            plugin.getScheduler().runAsync(() -> {
                List<MoneyLoop> found = find(graph, tables);

                // The result is stored and delivered back on the server thread, so callers can
                // touch game state in whenDone.
                plugin.getScheduler().runSync(() -> {
                    lastCount = found.size();
                    checkedAt = System.currentTimeMillis();

                    whenDone.accept(found);
                });
            });
        });
    }

    /**
     * Builds the listed and worst case price tables from every item in an
     * enabled, unconditional shop and an enabled category.
     */
    public Tables read(ItemKeys keys) {
        Tables tables = new Tables();

        for (Shop shop : plugin.getShopsManager().getShops()) {
            /*
             * A shop that is off, or behind a condition, is not one every
             * player can reach.
             */
            if (!shop.isEnabled() || !shop.getConditions().isEmpty())
                continue;

            for (Category category : shop.getCategories()) {
                if (!category.isEnabled())
                    continue;

                for (ShopItem item : category.getItems())
                    read(tables, keys, shop, item);
            }
        }

        return tables;
    }

    public static class Tables {

        /** List prices, one table per currency. */
        @Getter
        private final Map<String, PriceTable> listed = new LinkedHashMap<>();

        /** Prices with every price effect at its worst, one table per currency. */
        @Getter
        private final Map<String, PriceTable> worst = new LinkedHashMap<>();

    }

    /**
     * Loops from the listed tables come first. Worst-case loops are added after them, then all
     * loops are sorted by severity, highest first.
     */
    public static List<MoneyLoop> find(RecipeGraph graph, Tables tables) {
        List<MoneyLoop> loops = new ArrayList<>();

        for (PriceTable table : tables.getListed().values())
            loops.addAll(new LoopFinder(graph, table).find());

        /*
         * Worst case loops are only added when some effect caused them and
         * the list prices did not already show the same loop.
         */
        List<MoneyLoop> worst = new ArrayList<>(loops);

        for (PriceTable table : tables.getWorst().values()) {
            // Loops with no causes already appear at list prices, or have no effect to blame, so
            // they are skipped.
            for (MoneyLoop loop : new LoopFinder(graph, table).find())
                if (!loop.getCauses().isEmpty() && !isAmong(loops, loop))
                    worst.add(loop);
        }

        Collections.sort(worst, (left, right) -> Double.compare(right.getSeverity(), left.getSeverity()));
        return worst;
    }

    /**
     * The same shop and item are matched by reference identity, and the output key is compared by
     * equals.
     */
    private static boolean isAmong(List<MoneyLoop> loops, MoneyLoop loop) {
        for (MoneyLoop known : loops)
            if (known.getShop() == loop.getShop() && known.getItem() == loop.getItem()
                    && known.getOutput().equals(loop.getOutput()))
                return true;

        return false;
    }

    private void read(Tables tables, ItemKeys keys, Shop shop, ShopItem item) {
        Currency currency = plugin.getShopFacade().currencyOf(shop, item);

        // Items with a non-positive amount, or with no currency, cannot give a unit price.
        if (item.getAmount() < 1 || currency == null)
            return;

        /* Items with a stock limit or a player limit are left out. */
        if (item.isStockLimited() || item.getPlayerLimit() != -1)
            return;

        PriceTable listed = tables.getListed().computeIfAbsent(currency.getIdentifier(), code -> new PriceTable(currency));
        PriceTable worst = tables.getWorst().computeIfAbsent(currency.getIdentifier(), code -> new PriceTable(currency));

        WorstCase effects = WorstCase.of(plugin.getShopFacade().effectsOf(shop, item));

        List<ItemStack> purchased = item.getPurchaseStacks();

        if (item.isBuyable() && !purchased.isEmpty()) {
            ItemStack bought = purchased.get(0);
            ItemKey key = keys.of(bought);
            // This guards the division below against a stack amount of 0.
            int amount = Math.max(1, bought.getAmount());

            listed.addBuy(key, shop, item, item.getBuyPrice() / amount, Collections.emptyList());
            // Worst-case buy prices carry the causes that lowered them. Listed prices carry none.
            worst.addBuy(key, shop, item, effects.buyPrice(item.getBuyPrice()) / amount, effects.getBuyCauses());
        }

        if (!item.isSellable())
            return;

        ItemStack stack = item.buildSellItem();
        ItemKey key = keys.of(stack);

        /*
         * A sale is only priced by its key when the key is custom, the item
         * matches by material alone, or the stack is plain.
         */
        if (!item.isSellable())
            return;

        // A non-custom key covers only material data. Comparing it with a decorated stack that
        // must match exactly would price the wrong item.
        if (!key.isCustom() && item.getMatchRule() != MatchRule.MATERIAL && !isPlain(stack))
            return;

        // The unit is the sale price per item. For example, 10 for 16 gives 0.625.
        double unitListed = item.getSellPrice() / item.getSellAmount();

        listed.addSell(key, shop, item, unitListed, 1d, Collections.emptyList());
        worst.addSell(key, shop, item, effects.sellPrice(unitListed), effects.getSellMultiplier(), effects.getSellCauses());
    }

    /**
     * Whether the stack has no display name, lore, enchantments or custom
     * model data.
     */
    private boolean isPlain(ItemStack stack) {
        if (!stack.hasItemMeta())
            return true;

        ItemMeta meta = stack.getItemMeta();
        return !meta.hasDisplayName() && !meta.hasLore() && !meta.hasEnchants() && !meta.hasCustomModelData();
    }

}
