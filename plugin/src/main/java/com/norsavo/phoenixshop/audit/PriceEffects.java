package com.norsavo.phoenixshop.audit;

import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.util.List;

/**
 * Supplies the price effects that apply to an item in a shop.
 */
@FunctionalInterface
public interface PriceEffects {

    /**
     * Implementations return every effect that can apply. WorstCase keeps only the ones that
     * favour the player.
     */
    List<PriceEffect> of(Shop shop, ShopItem item);

}
