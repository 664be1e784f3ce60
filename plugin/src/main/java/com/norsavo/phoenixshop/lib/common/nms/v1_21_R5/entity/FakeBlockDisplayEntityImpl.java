/*
 * Wraps a server-side block display entity and lets callers read or replace the block it shows.
 * The block is read back as Bukkit's block-data string, so getBlockData output can be given again
 * to setBlockData. Both setters go through one helper that stores the block and raises
 * metadataChanged, and both return the wrapper for chaining.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBlockDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.Display;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeBlockDisplayEntityImpl extends AbstractFakeDisplayEntityImpl implements FakeBlockDisplayEntity {

    public FakeBlockDisplayEntityImpl(JavaPlugin plugin, Display.BlockDisplay nmsEntity) {
        super(plugin, FakeEntityType.BLOCK_DISPLAY, nmsEntity);
    }

    @Override
    public Display.BlockDisplay getNmsEntity() {
        return (Display.BlockDisplay) nmsEntity;
    }

    @Override
    public BlockDisplay getBukkitEntity() {
        return (BlockDisplay) nmsEntity.getBukkitEntity();
    }

    /**
     * Returns the full block-data string, state properties included, not just the material name.
     */
    @Override
    public String getBlockData() {
        return getBukkitEntity().getBlock().getAsString();
    }

    /**
     * Bukkit.createBlockData parses the string and throws IllegalArgumentException on text it
     * cannot read, so bad input fails before the entity or flag changes.
     */
    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        return apply(material.createBlockData());
    }

    /**
     * The one place the block is written, so both public setters mark the metadata change the same
     * way.
     */
    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        metadataChanged = true;
        return this;
    }

}
