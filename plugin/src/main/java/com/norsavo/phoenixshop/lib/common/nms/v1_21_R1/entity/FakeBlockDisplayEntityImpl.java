/*
 * Specialises the display wrapper for block displays, narrowing both entity accessors and keeping
 * the shown block as Bukkit block data. Both block setters feed one private helper, which writes
 * the data, sets the metadataChanged flag and returns this for chaining.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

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
        // The block state is returned in Bukkit's string form, the same form setBlockData parses.
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // Bukkit.createBlockData throws IllegalArgumentException for a string it cannot parse, and
        // that happens before anything on the entity changes.
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        // Material.createBlockData gives the material's default state.
        return apply(material.createBlockData());
    }

    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        this.metadataChanged = true;
        return this;
    }
}
