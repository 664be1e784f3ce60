/*
 * Wraps a server-side bat as a fake entity tagged BAT and exposes its resting state. setResting
 * writes to the entity, sets the inherited metadataChanged flag and returns itself for chaining,
 * while isResting reads the entity directly.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBatEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.ambient.EntityBat;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeBatEntityImpl extends FakeEquipableEntityImpl implements FakeBatEntity {

    public FakeBatEntityImpl(JavaPlugin plugin, EntityBat nmsEntity) {
        super(plugin, FakeEntityType.BAT, nmsEntity);
    }

    /**
     * The cast depends on the constructor accepting only an EntityBat.
     */
    @Override
    public EntityBat getNmsEntity() {
        return (EntityBat) nmsEntity;
    }

    @Override
    public FakeBatEntity setResting(boolean resting) {
        getNmsEntity().x(resting);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().m();
    }
}
