/*
 * Cancellable Bukkit entity event that carries a gliding flag for the entity. The cancel flag
 * starts false and changes only through setCancelled, so listeners can veto the change.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.events;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;
import org.jetbrains.annotations.NotNull;

public class LegacyEntityToggleGlideEvent extends EntityEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private boolean cancel = false;
    /**
     * Set once at construction and fixed for the lifetime of the event.
     */
    private final boolean isGliding;

    public LegacyEntityToggleGlideEvent(Entity who, boolean isGliding) {
        super(who);
        this.isGliding = isGliding;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isGliding() {
        return isGliding;
    }

    @NotNull
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Static accessor that Bukkit requires on every event class so it can find that class's
     * listeners.
     */
    @NotNull
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
