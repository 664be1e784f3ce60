// Stand-in for the Bukkit API (org.bukkit.event.block.BlockBurnEvent): only the members PhoenixShop calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockBurnEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Block ignitingBlock;
    private boolean cancelled;

    public BlockBurnEvent(Block block, Block ignitingBlock) {
        super(block);
        this.ignitingBlock = ignitingBlock;
    }

    public Block getIgnitingBlock() {
        return ignitingBlock;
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
