package com.norsavo.phoenixshop.lib.common.nms.interfaces.events;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Cancellable block explosion, for servers whose API lacks its own version of this event. The
 * block list is the explosion's own, so removing a block spares it.
 */
public class LegacyBlockExplodeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final List<Block> blocks;
    /**
     * Share of the destroyed blocks that drop as items.
     */
    @Getter
    @Setter
    private float yield;
    private boolean cancel = false;

    public LegacyBlockExplodeEvent(Block what, List<Block> blocks, float yield) {
        super(what);
        this.blocks = blocks;
        this.yield = yield;
    }

    public List<Block> blockList() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @NotNull
    public HandlerList getHandlers() {
        return handlers;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
