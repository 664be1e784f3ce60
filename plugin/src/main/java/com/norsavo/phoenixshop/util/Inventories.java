/*
 * Null-safe access to the top inventory of a player's open view; a null view gives null.
 */
package com.norsavo.phoenixshop.util;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class Inventories {

    private Inventories() {
    }

    public static Inventory top(Player player) {
        return top(player.getOpenInventory());
    }

    public static Inventory top(InventoryView view) {
        return view == null ? null : view.getTopInventory();
    }
}
