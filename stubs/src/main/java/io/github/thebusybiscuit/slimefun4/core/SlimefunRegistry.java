// Stand-in for Slimefun's registry (io.github.thebusybiscuit.slimefun4.core.SlimefunRegistry).
package io.github.thebusybiscuit.slimefun4.core;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.plugins.ItemCatalog;

public class SlimefunRegistry {
    private final ItemCatalog items;

    public SlimefunRegistry(ItemCatalog items) {
        this.items = items;
    }

    public Map<String, SlimefunItem> getSlimefunItemIds() {
        Map<String, SlimefunItem> byId = new LinkedHashMap<>();
        for (String id : items.ids()) byId.put(id, new SlimefunItem(items, id));
        return byId;
    }

    public ItemCatalog items() {
        return items;
    }
}
