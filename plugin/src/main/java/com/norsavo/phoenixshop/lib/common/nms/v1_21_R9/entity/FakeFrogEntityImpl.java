/*
 * A fake frog whose variant is read and written through the CraftFrog view of the wrapped entity
 * rather than on the server object directly.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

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

    public Frog getNmsEntity() {
        return (Frog) this.nmsEntity;
    }

    /**
     * Maps the variant by constant name into the Bukkit variant, and raises metadataChanged so the
     * change is flagged for the next metadata update.
     */
    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog) this.nmsEntity.getBukkitEntity();
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        this.metadataChanged = true;

        return this;
    }

    /**
     * Maps the Bukkit variant back by name. valueOf throws IllegalArgumentException if FrogVariant
     * lacks that name.
     */
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog) this.nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        variant = FrogVariant.valueOf(frog.getVariant().name());

        return variant;
    }

}
