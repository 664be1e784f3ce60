// Stand-in for PhoenixCrates' keys manager: the keys the plug-in registered.
package com.norsavo.phoenixcrates.api.key;

import java.util.Collection;

import stubs.plugins.ItemCatalog;

public class KeysManager {
    private final ItemCatalog catalog;

    public KeysManager(ItemCatalog catalog) {
        this.catalog = catalog;
    }

    public Collection<Key> getRegisteredKeys() {
        return catalog.ids().stream().map(id -> new Key(catalog, id)).toList();
    }

    /** Null when no key has this identifier. */
    public Key getKeyByIdentifier(String identifier) {
        return catalog.ids().contains(identifier) ? new Key(catalog, identifier) : null;
    }
}
