/*
 * Fake frog entity that reads and writes the frog's variant through the Bukkit wrapper of the
 * wrapped server frog.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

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
     * Narrows the stored entity to Frog; the constructor accepts only a Frog, so the cast holds.
     */
    @Override
    public Frog getNmsEntity() {
        return (Frog) nmsEntity;
    }

    /**
     * Goes through the Bukkit wrapper and relies on the interface enum sharing constant names with
     * the Bukkit variants. It marks the metadata as changed.
     */
    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FrogVariant getVariant() {
        // Maps the Bukkit variant back by constant name. A Bukkit variant with no same-named
        // FrogVariant constant makes valueOf throw IllegalArgumentException.
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        return FrogVariant.valueOf(frog.getVariant().name());
    }
}
