// Stand-in for the Bukkit API (org.bukkit.block.data.type.Cake): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.block.data.type;

public interface Cake extends org.bukkit.block.data.BlockData {
}
