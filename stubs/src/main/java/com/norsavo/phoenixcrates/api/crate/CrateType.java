// Stand-in for PhoenixCrates' crate type (com.norsavo.phoenixcrates.api.crate.CrateType).
package com.norsavo.phoenixcrates.api.crate;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

import stubs.plugins.ItemCatalog;

public class CrateType {
    private final ItemCatalog catalog;
    @Getter
    private final String identifier;

    CrateType(ItemCatalog catalog, String identifier) {
        this.catalog = catalog;
        this.identifier = identifier;
    }

    /** The item that places this crate. */
    public ItemStack createItemStack() {
        return catalog.create(identifier);
    }
}
