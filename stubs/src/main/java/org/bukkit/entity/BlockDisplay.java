// Stand-in for the Bukkit API (org.bukkit.entity.BlockDisplay): only the members PhoenixShop calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {

    BlockData getBlock();

    void setBlock(BlockData block);
}
