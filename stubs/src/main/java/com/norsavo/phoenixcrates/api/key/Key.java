// Stand-in for PhoenixCrates' crate key (com.norsavo.phoenixcrates.api.key.Key).
package com.norsavo.phoenixcrates.api.key;

import org.bukkit.inventory.ItemStack;

import stubs.plugins.ItemCatalog;

public class Key {
    private final ItemCatalog catalog;
    private final String identifier;

    Key(ItemCatalog catalog, String identifier) {
        this.catalog = catalog;
        this.identifier = identifier;
    }

    public ItemStack createItemStack() {
        return catalog.create(identifier);
    }
}
