// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.level.World), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntitySkull;
import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * The server's world (Spigot name World; Mojang Level) over the
 * stand-in server's Bukkit world: block states come from its blocks, and the block entities of
 * its heads are kept here.
 */
public class World {
    private final org.bukkit.World bukkitWorld;
    private final Map<BlockPosition, TileEntity> blockEntities = new HashMap<>();

    public World(org.bukkit.World bukkitWorld) {
        this.bukkitWorld = bukkitWorld;
    }

    public org.bukkit.World getWorld() {
        return bukkitWorld;
    }

    /** The block state at the position. */
    public IBlockData a_(BlockPosition position) {
        return new IBlockData(block(position).getBlockData());
    }

    /**
     * The block entity at the position, or null where the block has none; a head gets one the
     * first time it is asked for.
     */
    public TileEntity c_(BlockPosition position) {
        Material type = block(position).getType();
        if (type != Material.PLAYER_HEAD && type != Material.PLAYER_WALL_HEAD) {
            blockEntities.remove(position);
            return null;
        }
        return blockEntities.computeIfAbsent(position, key -> {
            TileEntitySkull skull = new TileEntitySkull(key, a_(key));
            skull.a(this);
            return skull;
        });
    }

    private Block block(BlockPosition position) {
        return bukkitWorld.getBlockAt(position.x(), position.y(), position.z());
    }
}
