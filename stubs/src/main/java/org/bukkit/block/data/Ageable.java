// Stand-in for the Bukkit API (org.bukkit.block.data.Ageable): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
}
