package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Sells the items in an inventory against the configured shops.
 *
 * <p>Only shop items whose material is present in the inventory are tried, and the set of present
 * materials is recounted after each sale. Whatever the shops leave is offered to the
 * sell-everything fallback.
 */
public class Sweep {

    private final PhoenixShop plugin;

    /**
     * Whether this sweep came from the auto-sell task rather than the player asking. Such a sweep
     * only uses the sell-everything fallback when that allows auto-sell.
     */
    private final boolean autoSell;

    public Sweep(PhoenixShop plugin) {
        this(plugin, false);
    }

    public Sweep(PhoenixShop plugin, boolean autoSell) {
        this.plugin = plugin;
        this.autoSell = autoSell;
    }

    /**
     * Sells what {@code source} holds against {@code shops}, leaving anything nothing wants behind.
     *
     * @param allowed material filter; null sells everything
     */
    public Earnings sell(Player player, List<Shop> shops, Inventory source, Predicate<Material> allowed) {
        // The material filter is lifted to an item filter so both entry points share one sweep.
        return sellItems(player, shops, source,
                allowed == null ? null : item -> allowed.test(item.getType()));
    }

    /** The same sweep, deciding on the item rather than the material. */
    public Earnings sellItems(Player player, List<Shop> shops, Inventory source, Predicate<ItemStack> allowed) {
        // All sales of one sweep go through a single transaction-store batch.
        return plugin.getTransactionStore().batched(() -> sweep(player, shops, source, allowed));
    }

    /** The body of {@link #sellItems}, wrapped in a batch by it. */
    private Earnings sweep(Player player, List<Shop> shops, Inventory source, Predicate<ItemStack> allowed) {
        Earnings earnings = new Earnings();
        Set<Material> present = SellFacade.typesIn(source);

        for (Shop shop : shops) {
            for (Category category : shop.getCategories()) {
                // Stops early once no materials are left, so the remaining shops and the fallback
                // are skipped.
                if (present.isEmpty()) {
                    // Nothing left to sell.
                    return earnings;
                }

                if (!plugin.getShopFacade().sellsTo(player, category)) {
                    continue;
                }

                for (ShopItem item : category.getItems()) {
                    // The cheap material check runs first so the full item checks only run for
                    // materials still present.
                    if (!present.contains(item.matchType())) {
                        continue;
                    }

                    if (item.isSellable()
                            && plugin.getShopFacade().isUsable(shop, item)
                            && (allowed == null || allowed.test(item.buildSellItem()))
                            && sell(player, shop, item, source, earnings)) {
                        // Recount the materials left after the sale.
                        present = SellFacade.typesIn(source);
                    }
                }
            }
        }

        sellRest(player, shops, source, allowed, earnings);

        return earnings;
    }

    /**
     * Offers whatever the shops did not buy to the sell-everything fallback, priced under the first
     * shop.
     */
    private void sellRest(Player player, List<Shop> shops, Inventory source, Predicate<ItemStack> allowed,
            Earnings earnings) {
        SellEverything buyer = plugin.getSellEverything();

        // With no shops there is no shop to price the fallback under, so nothing is offered.
        if (shops.isEmpty() || !buyer.isActive() || (autoSell && !buyer.isAutoSell())) {
            return;
        }

        Shop shop = shops.get(0);

        // The material set is taken once; each fallback sale only removes its own material.
        for (Material material : SellFacade.typesIn(source)) {
            ShopItem item = buyer.itemFor(material);
            if (item == null || !plugin.getShopFacade().isUsable(shop, item)) {
                continue;
            }
            if (allowed != null && !allowed.test(item.buildSellItem())) {
                continue;
            }

            sell(player, shop, item, source, earnings);
        }
    }

    /**
     * Sells one item from the inventory and folds the result into the earnings.
     *
     * @return whether the item was offered to a shop, whether or not anything was paid
     */
    private boolean sell(Player player, Shop shop, ShopItem item, Inventory source, Earnings earnings) {
        int perOrder = item.getSellAmount();
        int lots = lotsIn(source, item);

        // Never sell more lots than the shop's sell allowance covers.
        lots = Math.min(lots, plugin.getShopFacade().sellAllowance(player, shop, item) / perOrder);

        // Also catches zero lots whenever the minimum is at least one.
        if (lots < item.getMinSellLots()) {
            return false;
        }

        TransactionResult result = plugin.getTransactionFacade().sell(player, shop, item, lots, source);
        if (result.isDone()) {
            earnings.add(item, plugin.getShopFacade().currencyOf(shop, item),
                    result.getAmount() * perOrder, result.getPrice());
        }

        return true;
    }

    /** The number of whole lots of the item the inventory holds. */
    private int lotsIn(Inventory inventory, ShopItem item) {
        int found = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (item.isMatch(stack)) {
                found += stack.getAmount();
            }
        }
        // Partial lots are dropped, e.g. 40 items at 16 per lot give 2 lots.
        return found / item.getSellAmount();
    }
}
