// Stand-in for the Bukkit API (org.bukkit.event.block.BlockEvent): an event about one block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {

    private final Block block;

    public BlockEvent(Block theBlock) {
        this.block = theBlock;
    }

    public Block getBlock() {
        return block;
    }
}
