/*
 * Records one player's trade as configuration fields, so it can be written and read through the
 * same YAML configuration mechanism. The five-argument constructor leaves value at 0 and currency
 * empty, and clone() builds a new instance from all seven fields.
 */
package com.norsavo.phoenixshop.playershops;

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
public class PlayerShopTrade extends Configuration {
    @ConfigField private String player = "";
    @ConfigField private boolean bought = true;
    @ConfigField private int amount = 0;
    @ConfigField private String price = "";
    @ConfigField private long time = 0;
    @ConfigField private double value = 0;
    @ConfigField private String currency = "";

    /**
     * Used when no value or currency is known; for example, ("Alex", true, 3, "10", t) stores
     * value 0 and currency "".
     */
    public PlayerShopTrade(String player, boolean bought, int amount, String price, long time) {
        this(player, bought, amount, price, time, 0, "");
    }

    @Override
    public Configuration clone() {
        return new PlayerShopTrade(player, bought, amount, price, time, value, currency);
    }
}
