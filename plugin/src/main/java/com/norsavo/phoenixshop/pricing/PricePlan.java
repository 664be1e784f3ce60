package com.norsavo.phoenixshop.pricing;

import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A preview of new prices for a shop or one of its categories under an
 * economy; the editor hands it to {@code Pricing.apply} only once the admin
 * has confirmed.
 */
@Getter
@RequiredArgsConstructor
public class PricePlan {

    private final Shop shop;
    /**
     * Null when the plan covers the whole shop.
     */
    private final Category category;
    private final Economy economy;

    private final List<PriceChange> changes;

    /**
     * Items that got no price; they are left out of the changes and only counted.
     */
    private final List<String> unpriced;

    public boolean isEmpty() {
        return changes.isEmpty();
    }
}
