// Stand-in for PhoenixCrates' crates manager: the crate types the plug-in registered.
package com.norsavo.phoenixcrates.api.crate;

import java.util.Collection;

import stubs.plugins.ItemCatalog;

public class CratesManager {
    private final ItemCatalog catalog;

    public CratesManager(ItemCatalog catalog) {
        this.catalog = catalog;
    }

    public Collection<CrateType> getRegisteredTypes() {
        return catalog.ids().stream().map(id -> new CrateType(catalog, id)).toList();
    }

    /** Null when no crate type has this identifier. */
    public CrateType getTypeByIdentifier(String identifier) {
        return catalog.ids().contains(identifier) ? new CrateType(catalog, identifier) : null;
    }
}
