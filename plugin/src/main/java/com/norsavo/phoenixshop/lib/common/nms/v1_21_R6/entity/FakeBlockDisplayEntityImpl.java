/*
 * Specialises the display wrapper for block displays and exposes the shown block as a block-data
 * string. Both block setters turn their input into BlockData and pass it to apply. That method
 * writes the data to the entity, raises metadataChanged and returns this so calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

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
        return (Display.BlockDisplay) this.nmsEntity;
    }

    @Override
    public BlockDisplay getBukkitEntity() {
        return (BlockDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public String getBlockData() {
        // Returns the block data as text in the form setBlockData accepts, for example
        // minecraft:stone for a plain stone block.
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockdata) {
        // Bukkit.createBlockData rejects a malformed string with IllegalArgumentException before
        // apply runs, so the entity and the flag stay unchanged on bad input.
        return this.apply(Bukkit.createBlockData(blockdata));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        return this.apply(material.createBlockData());
    }

    private FakeBlockDisplayEntity apply(BlockData data) {
        getBukkitEntity().setBlock(data);
        this.metadataChanged = true;
        return this;
    }

}
