// Stand-in for Nexo's ItemBuilder (com.nexomc.nexo.items.ItemBuilder): builds one of its items.
package com.nexomc.nexo.items;

import org.bukkit.inventory.ItemStack;

import stubs.plugins.ItemCatalog;

public class ItemBuilder {
    private final ItemCatalog items;
    private final String id;

    public ItemBuilder(ItemCatalog items, String id) {
        this.items = items;
        this.id = id;
    }

    public ItemStack build() {
        return items.create(id);
    }
}
