/*
 * Wraps a server-side block display as a fake display entity whose shown block can be given either
 * as a block-data string or as a Material. Both paths create Bukkit BlockData and pass through
 * apply, which sets the block and marks metadata as changed. The getter returns the current block
 * data in its string form, such as "minecraft:stone".
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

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

    @Override
    public String getBlockData() {
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // Bukkit.createBlockData parses the string and throws IllegalArgumentException if it is
        // invalid, in which case the entity is left unchanged.
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        return apply(material.createBlockData());
    }

    /**
     * Shared by both setters, so the block is always set before metadataChanged, and the same
     * wrapper is returned for chaining.
     */
    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        metadataChanged = true;
        return this;
    }
}
