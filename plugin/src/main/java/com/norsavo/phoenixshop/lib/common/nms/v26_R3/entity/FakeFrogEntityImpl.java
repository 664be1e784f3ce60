/*
 * Fake frog whose variant is read and written through the CraftFrog Bukkit wrapper of the same
 * entity, with a name-based enum mapping in both directions.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeFrogEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

import net.minecraft.world.entity.animal.frog.Frog;

import org.bukkit.craftbukkit.entity.CraftFrog;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeFrogEntityImpl extends FakeLivingEntityImpl implements FakeFrogEntity {

    public FakeFrogEntityImpl(JavaPlugin plugin, Frog nmsEntity) {
        super(plugin, FakeEntityType.FROG, nmsEntity);
    }

    /**
     * Narrows the stored entity; the constructor accepts only a Frog, so the cast holds.
     */
    @Override
    public Frog getNmsEntity() {
        return (Frog) nmsEntity;
    }

    /**
     * Maps by constant name between the two Variant types. An unmatched name throws. Marks the
     * metadata as changed.
     */
    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        metadataChanged = true;
        return this;
    }

    /**
     * Reverse of setVariant: a Bukkit variant with no FrogVariant constant of the same name throws
     * IllegalArgumentException.
     */
    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        org.bukkit.entity.Frog.Variant variant = frog.getVariant();

        return FrogVariant.valueOf(variant.name());
    }

}
