// Stand-in for ItemsAdder's CustomStack (dev.lone.itemsadder.api.CustomStack): a custom item.
package dev.lone.itemsadder.api;

import dev.lone.itemsadder.ItemsAdderPlugin;

import java.util.Collection;
import java.util.List;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

public class CustomStack {
    @Getter
    private final String namespacedID;

    private CustomStack(String namespacedID) {
        this.namespacedID = namespacedID;
    }

    /** Null when the stack is not one of ItemsAdder's items. */
    public static CustomStack byItemStack(ItemStack item) {
        String id = ItemsAdder.areItemsLoaded() ? ItemsAdderPlugin.items().idOf(item) : null;
        return id == null ? null : new CustomStack(id);
    }

    public static Collection<String> getNamespacedIdsInRegistry() {
        return ItemsAdder.areItemsLoaded() ? ItemsAdderPlugin.items().ids() : List.of();
    }
}
