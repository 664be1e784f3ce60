package com.norsavo.phoenixshop.pricing;

import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** One row of a {@link PricePlan}: what an item reads today and what it would read. */
@Getter
@RequiredArgsConstructor
public class PriceChange {

    private final Shop shop;
    /**
     * Category the item belongs to, shown per row and recorded in the run.
     */
    private final Category category;
    private final ShopItem item;

    /** The item's new buy price. */
    private final double buyPrice;

    /** The item's new sell price. */
    private final double sellPrice;
}
