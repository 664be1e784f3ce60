package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What one shop item would pay for part of an inventory: the quote of a sale not yet made.
 */
@Getter
@AllArgsConstructor
public class SellPreview {
    private final Shop shop;
    private final ShopItem item;
    /**
     * Counted in lots, not single items.
     */
    private final int lots;
    /**
     * The total for all the lots, multipliers applied.
     */
    private final double price;
}
