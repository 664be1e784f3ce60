/*
 * Fake frog entity whose type is fixed to FROG, with its variant read and written through the
 * CraftBukkit frog view of the wrapped entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeFrogEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

import net.minecraft.world.entity.animal.frog.Frog;

import org.bukkit.craftbukkit.v1_20_R4.entity.CraftFrog;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeFrogEntityImpl extends FakeLivingEntityImpl implements FakeFrogEntity {

    public FakeFrogEntityImpl(JavaPlugin plugin, Frog nmsEntity) {
        super(plugin, FakeEntityType.FROG, nmsEntity);
    }

    @Override
    public Frog getNmsEntity() {
        // The constructor only accepts a Frog, so this narrowing cast holds.
        return (Frog) nmsEntity;
    }
    
    /**
     * Relies on FrogVariant names matching Bukkit Frog.Variant names; a mismatch throws
     * IllegalArgumentException. Marks the metadata as changed.
     */
    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog)nmsEntity.getBukkitEntity();
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog)nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        // Maps the Bukkit variant back by name; a Bukkit variant with no same-named FrogVariant
        // makes valueOf throw IllegalArgumentException.
        return FrogVariant.valueOf(frog.getVariant().name());
    }
}
