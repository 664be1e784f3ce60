// Stand-in for Slimefun's SlimefunItem (io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem).
package io.github.thebusybiscuit.slimefun4.api.items;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

import stubs.plugins.ItemCatalog;

public class SlimefunItem {
    private final ItemCatalog items;
    @Getter
    private final String id;

    public SlimefunItem(ItemCatalog items, String id) {
        this.items = items;
        this.id = id;
    }

    public ItemStack getItem() {
        return items.create(id);
    }

    /** Ids are matched exactly; null when unknown. */
    public static SlimefunItem getById(String id) {
        return Slimefun.isEnabledInstance() ? Slimefun.getRegistry().getSlimefunItemIds().get(id) : null;
    }

    /** Null when the item is not a Slimefun item. */
    public static SlimefunItem getByItem(ItemStack item) {
        String id = Slimefun.isEnabledInstance() ? Slimefun.getRegistry().items().idOf(item) : null;
        return id == null ? null : new SlimefunItem(Slimefun.getRegistry().items(), id);
    }
}
