/*
 * Specializes the display wrapper for block displays, narrowing the entity types and exposing the
 * shown block as Bukkit block data. Both setters build a BlockData, one from a block-state string
 * and one from a Material, and pass it to a single private helper that stores it, raises the
 * metadataChanged flag and returns this for chaining.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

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
        // Returns the block-state string form, the same format that setBlockData parses.
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // An unparsable string makes Bukkit.createBlockData throw IllegalArgumentException before
        // the entity is changed.
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        return apply(material.createBlockData());
    }

    /**
     * The only place block data is written, so the flag is raised the same way for both setters.
     */
    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        metadataChanged = true;
        return this;
    }
}
