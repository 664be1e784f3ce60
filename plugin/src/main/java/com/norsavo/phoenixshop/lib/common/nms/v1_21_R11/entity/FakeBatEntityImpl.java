/*
 * Wraps a server-side bat as a fake equipable entity of type BAT. It exposes a resting flag: the
 * setter writes it through and marks metadata as changed, and the getter reads it back from the
 * wrapped entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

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
    public FakeBatEntity setResting(boolean resting) {
        getNmsEntity().x(resting);
        // Without this flag, the resting change would be made on the entity but not marked as
        // changed metadata.
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().p();
    }
}
