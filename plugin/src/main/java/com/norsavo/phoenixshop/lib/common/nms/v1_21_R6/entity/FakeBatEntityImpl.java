/*
 * Wraps a server-side bat as a fake entity of type BAT and adds only a resting flag on top of the
 * equipable base. setResting writes the flag on the wrapped bat and sets metadataChanged;
 * isResting reads it back.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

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
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().m();
    }
}
