/*
 * Fake block display that stores its block on the Bukkit view of the wrapped server entity.
 * Setters accept a block-data string or a Material, and both go through one private helper that
 * writes the block and raises metadataChanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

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
        // Returns the block data as Bukkit's string form, which setBlockData can parse back.
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // Bukkit.createBlockData throws IllegalArgumentException for a string it cannot parse, and
        // the entity is then left unchanged.
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        // Uses the material's default block state.
        return apply(material.createBlockData());
    }

    /**
     * The one place the block is written, so the flag is raised for both the string and the
     * material setter.
     */
    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        metadataChanged = true;
        return this;
    }
}
