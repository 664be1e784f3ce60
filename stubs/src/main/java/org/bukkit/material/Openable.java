// Stand-in for the Bukkit API (org.bukkit.material.Openable): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.material;

public interface Openable {
}
