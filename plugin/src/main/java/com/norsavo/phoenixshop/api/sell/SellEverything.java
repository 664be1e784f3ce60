package com.norsavo.phoenixshop.api.sell;

import org.bukkit.inventory.ItemStack;

/**
 * Global Sell Everything configuration and read-only item evaluation.
 */
public interface SellEverything {

    boolean isActive();

    double getPrice();

    /**
     * Checks whether the item has a sell entry.
     */
    boolean hasSellEntry(ItemStack item);

    /**
     * Whether Sell Everything would take this item, as opposed to hasSellEntry, which only asks
     * about a sell entry.
     */
    boolean covers(ItemStack item);

    /**
     * Returns the configured price for the complete stack passed in.
     */
    double priceOf(ItemStack item);

    String getCurrency();

    boolean isAutoSell();

    /**
     * Items reported here are meant to be left alone by Sell Everything even when priced.
     */
    boolean isExcluded(ItemStack item);
}
