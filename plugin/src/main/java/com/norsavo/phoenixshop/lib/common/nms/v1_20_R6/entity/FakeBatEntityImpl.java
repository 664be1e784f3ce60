/*
 * Fake bat wrapping an NMS EntityBat: setResting writes through w and raises metadataChanged,
 * isResting reads through u, and getNmsEntity narrows the inherited field.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBatEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.ambient.EntityBat;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeBatEntityImpl extends FakeEquipableEntityImpl implements FakeBatEntity {

    public FakeBatEntityImpl(JavaPlugin plugin, EntityBat nmsEntity) {
        // Tags the base as BAT; the cast in getNmsEntity relies on this constructor receiving an
        // EntityBat.
        super(plugin, FakeEntityType.BAT, nmsEntity);
    }

    @Override
    public EntityBat getNmsEntity() {
        return (EntityBat) nmsEntity;
    }

    @Override
    public FakeBatEntity setResting(boolean resting) {
        getNmsEntity().w(resting);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().u();
    }
}
