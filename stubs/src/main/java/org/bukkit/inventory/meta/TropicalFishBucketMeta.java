// Stand-in for the Bukkit API (org.bukkit.inventory.meta.TropicalFishBucketMeta): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.inventory.meta;

public interface TropicalFishBucketMeta extends ItemMeta {
}
