/*
 * Describes an item offered in a shop: its buy and sell prices, currency, amount, flags for
 * whether it is enabled, buyable or sellable, and the rule used to decide whether a given stack
 * matches it.
 */
package com.norsavo.phoenixshop.api.shop;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ShopItem {
    @NotNull ItemStack build();

    int getAmount();

    double getBuyPrice();
    double getSellPrice();

    boolean isEnabled();

    boolean isBuyable();
    boolean isSellable();

    @NotNull MatchRule getMatchRule();

    @NotNull String getCurrency();

    boolean isMatch(@Nullable ItemStack itemStack);
}
