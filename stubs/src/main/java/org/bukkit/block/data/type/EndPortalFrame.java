// Stand-in for the Bukkit API (org.bukkit.block.data.type.EndPortalFrame): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.block.data.type;

public interface EndPortalFrame extends org.bukkit.block.data.Directional {
}
