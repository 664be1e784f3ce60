/*
 * A fake frog whose variant is read and written through the CraftBukkit frog view of the wrapped
 * NMS frog. It maps between the plugin's FrogVariant and Bukkit's Frog.Variant by constant name in
 * both directions.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeFrogEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

import net.minecraft.world.entity.animal.frog.Frog;

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftFrog;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeFrogEntityImpl extends FakeLivingEntityImpl implements FakeFrogEntity {
    /**
     * The entity type is fixed to FROG, so callers only supply the NMS frog.
     */
    public FakeFrogEntityImpl(JavaPlugin plugin, Frog nmsEntity) {
        super(plugin, FakeEntityType.FROG, nmsEntity);
    }

    @Override
    public Frog getNmsEntity() {
        return ((Frog) nmsEntity);
    }

    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        // Like the other setters, the dirty flag is raised here, so the change is marked for
        // resending.
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        // valueOf throws IllegalArgumentException if Bukkit has no variant constant with the same
        // name.
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        // This is the reverse name mapping, and it fails the same way if FrogVariant lacks a
        // matching constant.
        return FrogVariant.valueOf(frog.getVariant().name());
    }
}
