/*
 * Specializes the display wrapper for block displays, so callers can set the shown block from a
 * block-state string or from a Material and read it back as a string. Both setters go through one
 * private helper that writes the block and raises the metadata flag.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBlockDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeBlockDisplayEntityImpl extends AbstractFakeDisplayEntityImpl implements FakeBlockDisplayEntity {
    public FakeBlockDisplayEntityImpl(JavaPlugin plugin, net.minecraft.world.entity.Display.BlockDisplay nmsEntity) {
        super(plugin, FakeEntityType.BLOCK_DISPLAY, nmsEntity);
    }

    @Override
    public net.minecraft.world.entity.Display.BlockDisplay getNmsEntity() {
        // The cast holds because the only constructor accepts an NMS BlockDisplay.
        return (net.minecraft.world.entity.Display.BlockDisplay) nmsEntity;
    }

    @Override
    public BlockDisplay getBukkitEntity() {
        return (BlockDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public String getBlockData() {
        // The full state string, including any properties, is returned in a form that setBlockData
        // accepts back.
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // Bukkit.createBlockData throws IllegalArgumentException on a string it cannot parse.
        // Because this happens before apply runs, a bad string leaves the entity and the flag
        // unchanged.
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        return apply(material.createBlockData());
    }

    /**
     * Both setters share this step and return this so that calls can be chained.
     */
    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        this.metadataChanged = true;
        return this;
    }
}
