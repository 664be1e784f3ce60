package com.norsavo.phoenixshop.audit;

import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The cheapest buy offer and the best sell offer per item, in one currency.
 */
@RequiredArgsConstructor
public class PriceTable {

    @Getter
    private final Currency currency;

    /**
     * Keys hold only the lowest buy unit and the highest sell unit. Ties keep the offer added
     * first.
     */
    private final Map<ItemKey, Offer> buys = new HashMap<>();
    private final Map<ItemKey, Offer> sells = new HashMap<>();

    @RequiredArgsConstructor
    public static class Offer {
        @Getter private final Shop shop;
        @Getter private final ShopItem item;

        /** Price of a single item. */
        @Getter private final double unit;

        /** Sell multiplier already in the unit price, 1 on list prices. */
        @Getter private final double multiplier;

        @Getter private final List<String> causes;
    }

    public Double buyPrice(ItemKey key) {
        Offer offer = buys.get(key);
        return offer == null ? null : offer.getUnit();
    }

    public Offer buyOffer(ItemKey key) {
        return buys.get(key);
    }

    public Offer sellOffer(ItemKey key) {
        return sells.get(key);
    }

    public Set<ItemKey> sellable() {
        return Collections.unmodifiableSet(sells.keySet());
    }

    /**
     * The cheapest purchase is the one the player actually pays when
     * several exist, so it is the one a loop has to be built on.
     */
    public void addBuy(ItemKey key, Shop shop, ShopItem item, double unit, List<String> causes) {
        Offer known = buys.get(key);

        if (known == null || unit < known.getUnit())
            buys.put(key, new Offer(shop, item, unit, 1d, causes));
    }

    /**
     * The best sale for the player is the highest unit price, so only that one is kept per key.
     */
    public void addSell(ItemKey output, Shop shop, ShopItem item, double unit, double multiplier, List<String> causes) {
        Offer known = sells.get(output);

        if (known == null || unit > known.getUnit())
            sells.put(output, new Offer(shop, item, unit, multiplier, causes));
    }

}
