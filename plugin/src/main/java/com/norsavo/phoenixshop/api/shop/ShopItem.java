/*
 * Declares read-only access to a configured shop entry: the stack it builds, its trade prices and
 * flags, how other stacks match against it, and where it sits in the shop.
 */
package com.norsavo.phoenixshop.api.shop;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only configured item.
 */
public interface ShopItem {

    @NotNull
    ItemStack build();

    int getAmount();

    double getBuyPrice();

    double getSellPrice();

    @NotNull
    String getCurrency();

    @NotNull
    MatchRule getMatchRule();

    boolean isEnabled();

    boolean isBuyable();

    boolean isSellable();

    /**
     * The argument is marked nullable, so callers may pass an empty slot straight in.
     */
    boolean isMatch(@Nullable ItemStack item);

    int getSlot();

    int getPage();

    boolean isPinned();
}
