// Stand-in for the Bukkit API (org.bukkit.inventory.meta.BlockStateMeta): an item that carries a block state (e.g. a filled shulker box).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {

    boolean hasBlockState();

    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
