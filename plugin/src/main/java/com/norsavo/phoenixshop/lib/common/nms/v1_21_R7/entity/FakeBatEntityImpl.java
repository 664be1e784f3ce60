/*
 * Wraps an NMS bat as an equipable fake entity tagged BAT, adding only a resting toggle that
 * writes through x(...), raises metadataChanged and reads back through m().
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBatEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.ambient.EntityBat;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeBatEntityImpl extends FakeEquipableEntityImpl implements FakeBatEntity {

    public FakeBatEntityImpl(JavaPlugin plugin, EntityBat entity) {
        super(plugin, FakeEntityType.BAT, entity);
    }

    @Override
    public EntityBat getNmsEntity() {
        // The cast holds because the constructor passes an EntityBat up as the wrapped entity.
        return (EntityBat) this.nmsEntity;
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
