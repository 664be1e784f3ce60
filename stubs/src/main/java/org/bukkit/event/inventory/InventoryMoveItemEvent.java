// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryMoveItemEvent): a block moves an item between inventories.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory sourceInventory;
    private final Inventory destinationInventory;
    private final boolean didSourceInitiate;
    private ItemStack itemStack;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory,
            boolean didSourceInitiate) {
        this.sourceInventory = sourceInventory;
        this.itemStack = itemStack;
        this.destinationInventory = destinationInventory;
        this.didSourceInitiate = didSourceInitiate;
    }

    public Inventory getSource() {
        return sourceInventory;
    }

    public ItemStack getItem() {
        return itemStack.clone();
    }

    public void setItem(ItemStack itemStack) {
        this.itemStack = itemStack.clone();
    }

    public Inventory getDestination() {
        return destinationInventory;
    }

    public Inventory getInitiator() {
        return didSourceInitiate ? sourceInventory : destinationInventory;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
