// Stand-in for the Bukkit API (org.bukkit.block.data.Openable): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.block.data;

public interface Openable extends BlockData {
}
