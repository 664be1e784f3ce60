/*
 * Specializes the display wrapper for block displays, narrowing the NMS and Bukkit types and
 * adding access to the displayed block state. Both block setters turn their input into Bukkit
 * BlockData and route it through one private helper that stores it, raises metadataChanged and
 * returns this for chaining.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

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
    public org.bukkit.entity.BlockDisplay getBukkitEntity() {
        return (org.bukkit.entity.BlockDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public String getBlockData() {
        // Returns the full block state string, the same format setBlockData parses, so the value
        // can be read back and set again.
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // If the string cannot be parsed, createBlockData throws before apply runs, leaving the
        // block and the metadataChanged flag unchanged.
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        return apply(material.createBlockData());
    }

    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        metadataChanged = true;
        return this;
    }
}
