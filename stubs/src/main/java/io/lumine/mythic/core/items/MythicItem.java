// Stand-in for MythicMobs' MythicItem (io.lumine.mythic.core.items.MythicItem).
package io.lumine.mythic.core.items;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;

import org.bukkit.inventory.ItemStack;

import stubs.plugins.ItemCatalog;

public class MythicItem {
    private final ItemCatalog items;
    private final String name;

    public MythicItem(ItemCatalog items, String name) {
        this.items = items;
        this.name = name;
    }

    public AbstractItemStack generateItemStack(int amount) {
        ItemStack item = items.create(name);
        item.setAmount(amount);
        return new BukkitItemStack(item);
    }
}
