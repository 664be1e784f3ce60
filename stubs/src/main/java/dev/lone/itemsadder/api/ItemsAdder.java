// Stand-in for ItemsAdder's static API (dev.lone.itemsadder.api.ItemsAdder).
package dev.lone.itemsadder.api;

import dev.lone.itemsadder.ItemsAdderPlugin;

import org.bukkit.inventory.ItemStack;

public final class ItemsAdder {
    private ItemsAdder() {
    }

    /** True once the plug-in has read its items. */
    public static boolean areItemsLoaded() {
        return ItemsAdderPlugin.items() != null;
    }

    /** Null for an unknown id. */
    public static ItemStack getCustomItem(String namespacedId) {
        return areItemsLoaded() ? ItemsAdderPlugin.items().create(namespacedId) : null;
    }
}
