/*
 * Wraps a server frog as a fake living entity. The variant is read and written through the
 * CraftFrog Bukkit view, and variants are matched between the plugin's enum and Bukkit's enum by
 * constant name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeFrogEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

import net.minecraft.world.entity.animal.frog.Frog;

import org.bukkit.craftbukkit.v1_21_R6.entity.CraftFrog;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeFrogEntityImpl extends FakeLivingEntityImpl implements FakeFrogEntity {
    public FakeFrogEntityImpl(JavaPlugin plugin, Frog nmsEntity) {
        super(plugin, FakeEntityType.FROG, nmsEntity);
    }

    /**
     * Narrows the return type; the constructor accepts only a Frog, so the cast matches what was
     * stored.
     */
    @Override
    public Frog getNmsEntity() {
        return (Frog) nmsEntity;
    }

    /**
     * The variant is changed through the Bukkit frog and the metadata flag is set. Names must match
     * exactly between the enums or valueOf throws IllegalArgumentException.
     */
    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        metadataChanged = true;
        return this;
    }

    /**
     * Maps back by name, so a Bukkit variant with no same-named FrogVariant makes valueOf throw
     * IllegalArgumentException.
     */
    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        return FrogVariant.valueOf(frog.getVariant().name());
    }
}
