// Stand-in for the Bukkit API (org.bukkit.entity.ThrownPotion): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.entity;

public interface ThrownPotion extends Projectile {
}
