/*
 * Holds the settings for one item the auction house restocks: whether it is on, the item and its
 * extra data, how many are offered together, its price with a lower and upper bound, and its stock
 * size. Lombok adds getters, setters and the no-argument constructor that the other builders start
 * from.
 */
package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One item the auction house can restock, with its amount, price, price range and stock size.
 */
@Getter
@Setter
@CompactConfig
@NoArgsConstructor
public class AuctionRestockItem extends Configuration {

    @ConfigField(always = true)
    private boolean enabled = true;

    @ConfigField(always = true)
    private String item = "DIAMOND";

    @ConfigField(path = "item-data")
    private String itemData = "";

    @ConfigField(always = true)
    private int amount = 1;

    @ConfigField(always = true)
    private double price = 100.0;

    @ConfigField(path = "min-price", always = true)
    private double minPrice = 50.0;

    @ConfigField(path = "max-price", always = true)
    private double maxPrice = 200.0;

    @ConfigField
    private int stock = 1;

    /**
     * Builds an item of the given amount, price, price range and stock size.
     */
    public static AuctionRestockItem of(
            String item, int amount, double price, double minPrice, double maxPrice, int stock
    ) {
        // Starts from the field defaults, so an item built here is enabled and has empty item data
        // until a setter changes them.
        AuctionRestockItem value = new AuctionRestockItem();
        value.item = item;
        value.amount = amount;
        value.price = price;
        value.minPrice = minPrice;
        value.maxPrice = maxPrice;
        value.stock = stock;
        return value;
    }

    @Override
    public Configuration clone() {
        // of() takes neither enabled nor itemData, so both are copied here; without these two
        // lines a clone of a disabled item would come back enabled.
        AuctionRestockItem copy = of(this.item, this.amount, this.price, this.minPrice, this.maxPrice, this.stock);
        copy.enabled = this.enabled;
        copy.itemData = this.itemData;
        return copy;
    }

}
