// Stand-in for the Bukkit API (org.bukkit.SkullType): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit;

public enum SkullType {
    SKELETON,
    WITHER,
    ZOMBIE,
    PLAYER,
    CREEPER,
    DRAGON,
    PIGLIN
}
