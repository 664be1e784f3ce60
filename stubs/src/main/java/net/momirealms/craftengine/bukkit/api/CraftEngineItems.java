// Stand-in for CraftEngine's item API (net.momirealms.craftengine.bukkit.api.CraftEngineItems).
package net.momirealms.craftengine.bukkit.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.momirealms.craftengine.bukkit.CraftEngine;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

public final class CraftEngineItems {
    private CraftEngineItems() {
    }

    /** Null when the item is not one of CraftEngine's. */
    public static Key getCustomItemId(ItemStack item) {
        String id = CraftEngine.items() == null ? null : CraftEngine.items().idOf(item);
        return id == null ? null : Key.of(id);
    }

    public static Map<Key, BukkitItemDefinition> loadedItems() {
        Map<Key, BukkitItemDefinition> items = new LinkedHashMap<>();
        if (CraftEngine.items() != null)
            for (String id : CraftEngine.items().ids())
                items.put(Key.of(id), new BukkitItemDefinition(CraftEngine.items(), id));
        return items;
    }

    /** Null for an unknown id. */
    public static BukkitItemDefinition byId(String id) {
        return loadedItems().get(Key.of(id));
    }
}
