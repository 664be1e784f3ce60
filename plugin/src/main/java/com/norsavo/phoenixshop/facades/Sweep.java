package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import lombok.Generated;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/// Bulk selling: everything the filter allows, out of a source
/// inventory, over a list of shops, as one batch of transactions.
public class Sweep {
    private final PhoenixShop plugin;

    public Earnings sell(Player player, List<Shop> shops, Inventory source, Predicate<Material> allowed) {
        return this.sellItems(player, shops, source, allowed == null ? null : (stack) -> {
            return allowed.test(stack.getType());
        });
    }

    public Earnings sellItems(Player player, List<Shop> shops, Inventory source, Predicate<ItemStack> allowed) {
        return this.plugin.getTransactionStore().batched(() -> {
            return this.sweep(player, shops, source, allowed);
        });
    }

    private Earnings sweep(Player player, List<Shop> shops, Inventory source, Predicate<ItemStack> allowed) {
        Earnings earnings = new Earnings();
        Set<Material> types = SellFacade.typesIn(source);

        for (Shop shop : shops) {
            for (Category category : shop.getCategories()) {
                if (types.isEmpty()) {
                    return earnings;
                }

                if (this.plugin.getShopFacade().sellsTo(player, category)) {
                    for (ShopItem item : category.getItems()) {
                        // Rescan the inventory only after something was sold
                        if (types.contains(item.matchType()) && item.isSellable() && this.plugin.getShopFacade().isUsable(shop, item) && (allowed == null || allowed.test(item.buildSellItem())) && this.sell(player, shop, item, source, earnings)) {
                            types = SellFacade.typesIn(source);
                        }
                    }
                }
            }
        }

        this.sellRest(player, shops, source, allowed, earnings);
        return earnings;
    }

    /// Offers what the shops did not buy to the sell-everything fallback,
    /// priced under the first shop.
    private void sellRest(Player player, List<Shop> shops, Inventory source, Predicate<ItemStack> allowed, Earnings earnings) {
        SellEverything buyer = this.plugin.getSellEverything();
        if (shops.isEmpty() || !buyer.isActive()) {
            return;
        }

        for (Material material : SellFacade.typesIn(source)) {
            ShopItem item = buyer.itemFor(material);
            if (item != null && this.plugin.getShopFacade().isUsable(shops.get(0), item) && (allowed == null || allowed.test(item.buildSellItem()))) {
                this.sell(player, shops.get(0), item, source, earnings);
            }
        }
    }

    private boolean sell(Player player, Shop shop, ShopItem item, Inventory source, Earnings earnings) {
        int byStock = this.lotsIn(source, item);
        int byLimit = this.plugin.getShopFacade().sellAllowance(player, shop, item) / item.getSellAmount();
        int lots = Math.min(byStock, byLimit);
        if (lots < item.getMinSellLots()) {
            return false;
        } else {
            TransactionResult result = this.plugin.getTransactionFacade().sell(player, shop, item, lots, source);
            if (result.isDone()) {
                earnings.add(this.plugin.getShopFacade().currencyOf(shop, item), result.getAmount() * item.getSellAmount(), result.getPrice());
            }

            return true;
        }
    }

    private int lotsIn(Inventory inventory, ShopItem item) {
        int found = 0;

        for (ItemStack stack : inventory.getStorageContents()) {
            if (item.isMatch(stack)) {
                found += stack.getAmount();
            }
        }

        return found / item.getSellAmount();
    }

    @Generated
    public Sweep(PhoenixShop plugin) {
        this.plugin = plugin;
    }
}
