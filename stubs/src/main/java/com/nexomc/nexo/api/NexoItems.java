// Stand-in for Nexo's item API (com.nexomc.nexo.api.NexoItems).
package com.nexomc.nexo.api;

import com.nexomc.nexo.Nexo;
import com.nexomc.nexo.items.ItemBuilder;

import java.util.Set;

import org.bukkit.inventory.ItemStack;

public final class NexoItems {
    private NexoItems() {
    }

    /** Null for an unknown id. */
    public static ItemBuilder itemFromId(String id) {
        return Nexo.items() != null && Nexo.items().ids().contains(id) ? new ItemBuilder(Nexo.items(), id) : null;
    }

    /** Null when the item is not one of Nexo's. */
    public static String idFromItem(ItemStack item) {
        return Nexo.items() == null ? null : Nexo.items().idOf(item);
    }

    public static Set<String> itemNames() {
        return Nexo.items() == null ? Set.of() : Nexo.items().ids();
    }
}
