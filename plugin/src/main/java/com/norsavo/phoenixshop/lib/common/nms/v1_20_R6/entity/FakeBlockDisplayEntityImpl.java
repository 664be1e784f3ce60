/*
 * Wraps a server-side block display entity and lets callers set the displayed block either from a
 * block data string or from a material. Both paths go through one helper that writes the block,
 * sets metadataChanged and returns this for chaining.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBlockDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.Display;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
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
        // Returns the block data in its string form, which setBlockData can parse back, so a value
        // read here round-trips.
        return getBukkitEntity().getBlock().getAsString();
    }

    @Override
    public FakeBlockDisplayEntity setBlockData(String blockData) {
        // Bukkit.createBlockData parses strings such as "minecraft:chest[facing=north]" and throws
        // IllegalArgumentException on text it cannot parse, leaving the entity unchanged.
        return apply(Bukkit.createBlockData(blockData));
    }

    @Override
    public FakeBlockDisplayEntity setBlock(Material material) {
        // Uses the material's default block state, so properties such as facing take their default
        // values.
        return apply(material.createBlockData());
    }

    /**
     * The shared write path for both setters; it is the only place here that sets metadataChanged.
     */
    private FakeBlockDisplayEntity apply(BlockData blockData) {
        getBukkitEntity().setBlock(blockData);
        metadataChanged = true;
        return this;
    }

}
