/*
 * Holds a configurable minimum and maximum price and checks prices against them; clone copies both
 * bounds.
 */
package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PlayerShopPriceLimit extends Configuration {

    @ConfigField
    private double min = 0.0d;

    @ConfigField
    private double max = 0.0d;

    // A non-positive max means there is no upper limit.
    public boolean allows(double price) {
        // Both bounds are inclusive. With min 1 and max 0, a price of 500 passes because max is
        // ignored; with max 100 it fails.
        return price >= min && (max <= 0 || price <= max);
    }

    @Override
    public Configuration clone() {
        return new PlayerShopPriceLimit(this.min, this.max);
    }
}
