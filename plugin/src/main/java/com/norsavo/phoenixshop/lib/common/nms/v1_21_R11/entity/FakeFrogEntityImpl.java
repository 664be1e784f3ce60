/*
 * Fake frog whose NMS entity is a Frog; the variant is read and written through the CraftFrog
 * Bukkit view, and each write raises metadataChanged so the next metadata packet carries it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeFrogEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

import net.minecraft.world.entity.animal.frog.Frog;

import org.bukkit.craftbukkit.v1_21_R7.entity.CraftFrog;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeFrogEntityImpl extends FakeLivingEntityImpl implements FakeFrogEntity {

    public FakeFrogEntityImpl(JavaPlugin plugin, Frog nmsEntity) {
        super(plugin, FakeEntityType.FROG, nmsEntity);
    }

    /**
     * Narrows the return type; the cast holds because the only constructor accepts a Frog.
     */
    @Override
    public Frog getNmsEntity() {
        return (Frog) nmsEntity;
    }

    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        // Maps the two variant types by name, so a FrogVariant with no matching Bukkit variant
        // name fails here.
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        // Converts the Bukkit variant back by name; FrogVariant.valueOf throws
        // IllegalArgumentException if FrogVariant has no constant of that name.
        return FrogVariant.valueOf(frog.getVariant().name());
    }
}
