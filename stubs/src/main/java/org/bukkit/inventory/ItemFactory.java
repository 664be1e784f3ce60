// Stand-in for the Bukkit API (org.bukkit.inventory.ItemFactory): makes and checks the item metas of materials.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {

    ItemMeta getItemMeta(Material material);

    boolean isApplicable(ItemMeta meta, Material material);

    boolean equals(ItemMeta meta1, ItemMeta meta2);

    ItemMeta asMetaFor(ItemMeta meta, Material material);

    ItemStack createItemStack(String input) throws IllegalArgumentException;
}
