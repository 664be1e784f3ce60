/*
 * Gives a per-player buy value and sell value.
 */
package com.norsavo.phoenixshop.facades;

import org.bukkit.entity.Player;

public interface PriceModifier {

    double buy(Player player);

    double sell(Player player);

}
