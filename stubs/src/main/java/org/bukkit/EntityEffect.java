// Stand-in for the Bukkit API (org.bukkit.EntityEffect): the entity effects PhoenixShop plays.
package org.bukkit;

public enum EntityEffect {
    HURT,
    DEATH,
    TOTEM_RESURRECT
}
