// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.level.block.state.IBlockData), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundEffectType;

import org.bukkit.block.data.BlockData;

/**
 * The server's block state (Spigot name IBlockData; Mojang
 * BlockState), over the Bukkit block data it stands for: {@code b()} is its block and {@code A()}
 * its sound group.
 */
public final class IBlockData {
    private final BlockData data;

    public IBlockData(BlockData data) {
        this.data = data;
    }

    public Block b() {
        return new Block(data.getMaterial());
    }

    public SoundEffectType A() {
        return SoundEffectType.STONE;
    }

    @Override
    public String toString() {
        return data.getAsString();
    }
}
