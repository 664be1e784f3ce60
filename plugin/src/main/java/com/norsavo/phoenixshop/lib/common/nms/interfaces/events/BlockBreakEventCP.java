/*
 * A cancellable block-break event that carries the breaking player and a drop-items flag. It is
 * built on BlockExpEvent with an experience value of 0 passed to the superclass. Drops are on
 * until a handler calls setDropItems(false).
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.events;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockExpEvent;
import org.jetbrains.annotations.NotNull;

public class BlockBreakEventCP extends BlockExpEvent implements Cancellable {

    /**
     * One list is shared by every instance. Both getHandlers and the static getHandlerList return
     * it, as Bukkit requires to register and call listeners for this event type.
     */
    private static final HandlerList handlers = new HandlerList();

    @Getter
    private final Player player;
    private boolean dropItems;
    private boolean cancel;

    public BlockBreakEventCP(@NotNull Block theBlock, @NotNull Player player) {
        super(theBlock, 0);
        this.player = player;
        this.dropItems = true;
    }

    public void setDropItems(boolean dropItems) {
        this.dropItems = dropItems;
    }

    public boolean isDropItems() {
        return this.dropItems;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @com.avaje.ebean.validation.NotNull
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    @com.avaje.ebean.validation.NotNull
    public static HandlerList getHandlerList() {
        return handlers;
    }

}
