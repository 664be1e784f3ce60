/*
 * Holds a minimum and maximum price bound to the min-price and max-price config keys.
 */
package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A minimum and maximum price read from the configuration.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AuctionPriceRange extends Configuration {

    @ConfigField(path = "min-price")
    private double minPrice;

    @ConfigField(path = "max-price")
    private double maxPrice;

    /**
     * Builds a new instance from both primitive fields, so changing the copy leaves this one
     * untouched.
     */
    @Override
    public Configuration clone() {
        return new AuctionPriceRange(minPrice, maxPrice);
    }
}
