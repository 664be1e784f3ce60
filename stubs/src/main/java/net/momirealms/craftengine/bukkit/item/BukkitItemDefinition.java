// Stand-in for CraftEngine's item definition (net.momirealms.craftengine.bukkit.item.BukkitItemDefinition).
package net.momirealms.craftengine.bukkit.item;

import org.bukkit.inventory.ItemStack;

import stubs.plugins.ItemCatalog;

public class BukkitItemDefinition {
    private final ItemCatalog items;
    private final String id;

    public BukkitItemDefinition(ItemCatalog items, String id) {
        this.items = items;
        this.id = id;
    }

    public ItemStack buildBukkitItem() {
        return items.create(id);
    }
}
