/*
 * Specializes the display base for block displays, exposing the shown block as a block-data string
 * that can be set by parsing such a string or from a material's default state. Both setters funnel
 * into one private helper that writes the block, sets the inherited metadataChanged flag and
 * returns this for chaining.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBlockDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.Display;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Represents an NMS BlockDisplay entity.
 */
public class FakeBlockDisplayEntityImpl extends AbstractFakeDisplayEntityImpl implements FakeBlockDisplayEntity {

    public FakeBlockDisplayEntityImpl(JavaPlugin plugin, Display.BlockDisplay nmsEntity) {
        super(plugin, FakeEntityType.BLOCK_DISPLAY, nmsEntity);
    }

    @Override
    public Display.BlockDisplay getNmsEntity() {
        return ((Display.BlockDisplay) this.nmsEntity);
    }

    @Override
    public BlockDisplay getBukkitEntity() {
        return (BlockDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public String getBlockData() {
        // Returns the full state string, which setBlockData can parse back to the same block.
        return this.getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // Bukkit.createBlockData throws IllegalArgumentException for a string it cannot parse, so
        // nothing is written or flagged then.
        return this.apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        return this.apply(material.createBlockData());
    }

    private FakeBlockDisplayEntity apply(BlockData blockData) {
        this.getBukkitEntity().setBlock(blockData);
        this.metadataChanged = true;
        return this;
    }

}
