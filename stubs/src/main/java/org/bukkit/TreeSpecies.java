// Stand-in for the Bukkit API (org.bukkit.TreeSpecies): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit;

public enum TreeSpecies {
    GENERIC,
    REDWOOD,
    BIRCH,
    JUNGLE,
    ACACIA,
    DARK_OAK
}
