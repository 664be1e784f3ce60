// Stand-in for the Bukkit API (org.bukkit.block.Skull): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.block;

public interface Skull extends TileState {
}
