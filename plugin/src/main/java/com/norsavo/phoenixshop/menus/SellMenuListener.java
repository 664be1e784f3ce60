/*
 * Recognizes a sell menu by its top inventory's holder being a ContainerView whose container is a
 * SellMenu. Drags into such a menu are cancelled if any dragged slot is not a drop slot, or if the
 * menu does not accept the dragged item, in which case the player is also refused; otherwise the
 * menu is refreshed later. A static helper closes every online player's view of a sell menu.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Guards item drags into the {@link SellMenu} and closes open sell menus.
 */
public class SellMenuListener implements Listener {

    /**
     * Closes every open sell menu.
     */
    public static void closeAll() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            InventoryHolder holder = viewer.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof ContainerView view && view.getContainer() instanceof SellMenu) {
                viewer.closeInventory();
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ContainerView view)) return;
        if (!(view.getContainer() instanceof SellMenu menu)) return;

        boolean intoTop = false;
        for (int raw : event.getRawSlots()) {
            // Raw slots below the top inventory's size belong to the menu; higher ones are the
            // player's own inventory and are skipped, so in a 54-slot menu raw slot 60 is ignored.
            if (raw >= top.getSize()) continue;
            if (!menu.isDropSlot(raw)) {
                // One non-drop slot anywhere in the drag is enough to cancel all of it.
                event.setCancelled(true); // cancel the whole drag
                return;
            }
            intoTop = true;
        }
        // Items the shops don't buy may not be dragged into the menu.
        if (intoTop && event.getWhoClicked() instanceof Player viewer
                && !menu.accepts(viewer, event.getOldCursor())) {
            // The old cursor is the stack the player started dragging, so the whole drag is judged
            // by that item.
            event.setCancelled(true);
            menu.refuse(viewer);
            return;
        }
        if (intoTop && event.getWhoClicked() instanceof Player viewer) {
            // Only drags that put items into the menu trigger a refresh.
            menu.refreshLater(viewer, top);
        }
    }
}
