/*
 * Counts, for one player, how many items they bought and sold since the time in start, stored as
 * configuration fields; used() and add() choose the buy or sell counter from one flag.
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
public class PlayerShopUsage extends Configuration {
    @ConfigField private String player = "";
    @ConfigField private long start = 0;
    @ConfigField private int bought = 0;
    @ConfigField private int sold = 0;

    public int used(boolean isBuy) {
        return isBuy ? bought : sold;
    }

    /**
     * The amount is added as given: with bought at 5, add(true, 3) leaves bought at 8, and a
     * negative amount lowers the count.
     */
    public void add(boolean isBuy, int amount) {
        if (isBuy) bought += amount;
        else sold += amount;
    }

    @Override
    public Configuration clone() {
        return new PlayerShopUsage(player, start, bought, sold);
    }
}
