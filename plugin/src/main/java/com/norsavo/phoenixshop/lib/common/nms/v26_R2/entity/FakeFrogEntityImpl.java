/*
 * Fake frog whose variant is read and written through the CraftFrog Bukkit wrapper of the NMS
 * Frog. The plugin's FrogVariant and Bukkit's Frog.Variant are mapped onto each other by constant
 * name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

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
     * Narrows the return type; the constructor only accepts a Frog, so the cast holds.
     */
    @Override
    public Frog getNmsEntity() {
        return (Frog) this.nmsEntity;
    }

    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog) this.nmsEntity.getBukkitEntity();
        // Maps by constant name, so a FrogVariant with no matching Bukkit variant throws
        // IllegalArgumentException. Like other setters, this raises metadataChanged.
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog) this.nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        // Maps back by name, so a Bukkit variant with no same-named FrogVariant throws
        // IllegalArgumentException.
        return FrogVariant.valueOf(frog.getVariant().name());
    }

}
