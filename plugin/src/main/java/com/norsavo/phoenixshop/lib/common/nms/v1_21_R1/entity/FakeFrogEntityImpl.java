/*
 * Wraps a frog entity that is always registered as FROG and reads and writes its variant through
 * the Bukkit CraftFrog view, mapping between variant enums by constant name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeFrogEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

import net.minecraft.world.entity.animal.frog.Frog;

import org.bukkit.craftbukkit.v1_21_R1.entity.CraftFrog;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeFrogEntityImpl extends FakeLivingEntityImpl implements FakeFrogEntity {
    public FakeFrogEntityImpl(JavaPlugin plugin, Frog nmsEntity) {
        super(plugin, FakeEntityType.FROG, nmsEntity);
    }

    /**
     * Narrows the return type so callers get the frog directly without casting.
     */
    @Override
    public Frog getNmsEntity() {
        return (Frog)nmsEntity;
    }

    @Override
    public FakeFrogEntity setVariant(FrogVariant variant) {
        CraftFrog frog = (CraftFrog)nmsEntity.getBukkitEntity();
        // A FrogVariant name that has no matching Bukkit constant makes valueOf throw
        // IllegalArgumentException before the flag is raised.
        frog.setVariant(org.bukkit.entity.Frog.Variant.valueOf(variant.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FrogVariant getVariant() {
        CraftFrog frog = (CraftFrog)nmsEntity.getBukkitEntity();
        FrogVariant variant = FrogVariant.WARM;
        // Maps back by name, so it throws IllegalArgumentException for any Bukkit variant that has
        // no same-named FrogVariant.
        return FrogVariant.valueOf(frog.getVariant().name());
    }
}
