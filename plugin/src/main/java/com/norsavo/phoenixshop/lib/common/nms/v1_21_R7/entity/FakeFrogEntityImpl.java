/*
 * Specializes the fake living entity for frogs, narrowing the wrapped entity's type and exposing
 * the variant. The variant is read and written through the Bukkit view of the same entity,
 * converted to and from the plugin's FrogVariant enum by constant name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeFrogEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

import net.minecraft.world.entity.animal.frog.Frog;

import org.bukkit.craftbukkit.v1_21_R5.entity.CraftFrog;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeFrogEntityImpl extends FakeLivingEntityImpl implements FakeFrogEntity {

    public FakeFrogEntityImpl(JavaPlugin plugin, Frog nmsEntity) {
        super(plugin, FakeEntityType.FROG, nmsEntity);
    }

    /**
     * The constructor only accepts a Frog, so this narrowing cast always succeeds.
     */
    @Override
    public Frog getNmsEntity() {
        return (Frog) nmsEntity;
    }

    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        // Matches by name, so a FrogVariant with no Bukkit counterpart throws
        // IllegalArgumentException; metadataChanged makes the new variant go out with the next
        // metadata update.
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog) nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        // Converts the Bukkit variant back by name, so a Bukkit variant missing from FrogVariant
        // throws IllegalArgumentException.
        return FrogVariant.valueOf(frog.getVariant().name());
    }
}
