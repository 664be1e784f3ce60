/*
 * Wraps a server-side bat as a fake entity, passing the resting flag through to it. Each change
 * sets the inherited metadataChanged flag.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBatEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.ambient.EntityBat;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeBatEntityImpl extends FakeEquipableEntityImpl implements FakeBatEntity {

    public FakeBatEntityImpl(JavaPlugin plugin, EntityBat nmsEntity) {
        super(plugin, FakeEntityType.BAT, nmsEntity);
    }

    @Override
    public EntityBat getNmsEntity() {
        return (EntityBat) nmsEntity;
    }

    @Override
    public FakeBatEntity setResting(boolean isResting) {
        // The resting flag is written with x but read back with m.
        getNmsEntity().x(isResting);
        // Like the armor stand setters, this marks the entity's metadata as changed after the
        // write.
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().m();
    }
}
