// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryCloseEvent): a player's view was closed, with Paper's
// reason for it.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    /** Why the view closed. */
    public enum Reason {
        /** The player closed it. */
        PLAYER,
        /** Another inventory was opened in its place. */
        OPEN_NEW,
        /** A plug-in closed it. */
        PLUGIN,
        /** The player left. */
        DISCONNECT
    }

    private final Reason reason;

    public InventoryCloseEvent(InventoryView transaction, Reason reason) {
        super(transaction);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    public final HumanEntity getPlayer() {
        return transaction.getPlayer();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
