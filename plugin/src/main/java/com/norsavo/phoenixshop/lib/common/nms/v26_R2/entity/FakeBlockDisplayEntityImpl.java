/*
 * Fake block display over a server-side BlockDisplay. The block shown can be set from a block-data
 * string or a Material, and both paths go through one helper that writes to the Bukkit view and
 * raises metadataChanged. The getter returns the current block data in its string form.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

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
        // Serializes the shown block data back to Bukkit's string form, which setBlockData can
        // parse again.
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // Bukkit parses the string into BlockData and rejects an unparseable one with
        // IllegalArgumentException, so nothing is changed in that case.
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        // Uses the material's default block state.
        return apply(material.createBlockData());
    }

    /**
     * Shared by both setters, so the metadata flag is raised in one place and the same instance is
     * returned for chaining.
     */
    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        metadataChanged = true;
        return this;
    }

}
