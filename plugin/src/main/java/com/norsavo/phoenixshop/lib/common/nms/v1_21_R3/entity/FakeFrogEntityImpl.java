/*
 * Frog form of the living fake entity, always created with FakeEntityType.FROG. The variant is
 * read and written through the Bukkit CraftFrog view of the wrapped entity, mapping between
 * FrogVariant and Bukkit's Frog.Variant by constant name. Setting the variant raises
 * metadataChanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeFrogEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

import net.minecraft.world.entity.animal.frog.Frog;

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftFrog;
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
        return (Frog) this.nmsEntity;
    }

    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog) this.nmsEntity.getBukkitEntity();
        // valueOf throws IllegalArgumentException if a FrogVariant name has no Bukkit counterpart.
        // The same holds in the other direction in getVariant.
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog) this.nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        return FrogVariant.valueOf(frog.getVariant().name());
    }
}
