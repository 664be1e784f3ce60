/*
 * Cancellable Bukkit event for a player clicking a point on an entity, holding the clicked entity,
 * the click position and the equipment slot used. Lombok generates the getters for these fields.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.events;

import lombok.Getter;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

@Getter
public class LegacyPlayerInteractAtEntityEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final Entity clickedEntity;
    private final Vector clickedPosition;
    private final EquipmentSlot slot;
    /**
     * Starts false and changes only through setCancelled.
     */
    private boolean cancelled;

    /**
     * Calls Event's no-argument constructor implicitly, so this event is synchronous.
     */
    public LegacyPlayerInteractAtEntityEvent(Player player, Entity clickedEntity, Vector clickedPosition, EquipmentSlot slot) {
        this.player = player;
        this.clickedEntity = clickedEntity;
        // Stores a copy so that later changes to the caller's vector do not alter the event; a
        // null position throws here.
        this.clickedPosition = clickedPosition.clone();
        this.slot = slot;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
