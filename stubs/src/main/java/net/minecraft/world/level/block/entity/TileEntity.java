// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.level.block.entity.TileEntity), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.state.IBlockData;

/**
 * The server's block entity (Spigot name TileEntity; Mojang
 * BlockEntity): the extra data of the block at a position.
 */
public abstract class TileEntity {
    protected final BlockPosition position;
    protected final IBlockData state;
    protected World level;

    protected TileEntity(BlockPosition position, IBlockData state) {
        this.position = position;
        this.state = state;
    }

    /** Sets the world it belongs to. */
    public void a(World level) {
        this.level = level;
    }
}
