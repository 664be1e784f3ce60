package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeSlimeEntity;

import net.minecraft.world.entity.Mob;

import org.bukkit.entity.Slime;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Visual + equipment slime. The slime size is accessed through the Bukkit view of the entity.
 */
public class FakeSlimeEntityImpl extends FakeEquipableEntityImpl implements FakeSlimeEntity {

    public FakeSlimeEntityImpl(JavaPlugin plugin, FakeEntityType type, Mob nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    /** Set the slime size; flags the metadata as changed if the size changed. */
    @Override
    public FakeSlimeEntity setSize(int size) {
        // The cast assumes the wrapped entity's Bukkit view is a Slime; any other entity type
        // throws ClassCastException here.
        var slime = (Slime) nmsEntity.getBukkitEntity();
        // Only a real size change raises metadataChanged, so setting the current size again causes
        // no entity-data resend.
        if (slime.getSize() != size) {
            slime.setSize(size);
            metadataChanged = true;
        }
        return this;
    }

    /** Current slime size. */
    @Override
    public int getSize() {
        return ((Slime) nmsEntity.getBukkitEntity()).getSize();
    }
}
