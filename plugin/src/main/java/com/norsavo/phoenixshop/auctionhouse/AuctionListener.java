package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.menus.BundleLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;

/**
 * Vets drags into the bundle menu and hands joining players to the auction manager.
 */
@RequiredArgsConstructor
public class AuctionListener implements Listener {

    /** Ticks to wait after a join before the manager handles the player. */
    private static final long JOIN_DELAY = 40L;

    private final PhoenixShop plugin;
    private final AuctionManager manager;

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        // Only drags whose top inventory is a bundle menu are vetted; every other drag passes
        // untouched.
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ContainerView)) {
            return;
        }
        if (!(((ContainerView) top.getHolder()).getContainer() instanceof BundleLayout)) {
            return;
        }
        BundleLayout menu = (BundleLayout) ((ContainerView) top.getHolder()).getContainer();

        boolean intoMenu = false;
        for (int slot : event.getRawSlots()) {
            // Raw slots below the top size belong to the menu, and the rest to the player's own
            // inventory; a single menu slot that is not a drop slot cancels the whole drag.
            if (slot < top.getSize()) {
                intoMenu = true;
                if (!menu.isDropSlot(slot)) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
        // A drag that reaches the menu must carry an item the menu accepts.
        if (intoMenu && event.getWhoClicked() instanceof Player
                && !menu.accepts((Player) event.getWhoClicked(), event.getOldCursor())) {
            event.setCancelled(true);
            return;
        }

        // The refresh is deferred so the menu reads its contents after the drag has been applied.
        if (intoMenu && event.getWhoClicked() instanceof Player) {
            menu.refreshLater((Player) event.getWhoClicked(), top);
        }
    }

    /** Hands a joining player to the manager after a short delay, if they are still online. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Player join is delayed by 40 ticks, about two seconds.
        plugin.getScheduler().runSync(player, () -> {
            if (player.isOnline()) manager.joined(player);
        }, JOIN_DELAY);
    }
}
