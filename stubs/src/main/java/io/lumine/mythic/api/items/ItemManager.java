// Stand-in for MythicMobs' item manager: the Mythic items the plug-in read.
package io.lumine.mythic.api.items;

import io.lumine.mythic.core.items.MythicItem;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

import stubs.plugins.ItemCatalog;

public class ItemManager {
    private final ItemCatalog items;

    public ItemManager(ItemCatalog items) {
        this.items = items;
    }

    /** The Mythic item's name, or null for any other item. */
    public String getMythicTypeFromItem(ItemStack item) {
        return items.idOf(item);
    }

    public Collection<String> getItemNames() {
        return items.ids();
    }

    public Optional<MythicItem> getItem(String name) {
        return items.ids().contains(name) ? Optional.of(new MythicItem(items, name)) : Optional.empty();
    }
}
