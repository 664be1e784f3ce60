/*
 * Fake bat backed by an NMS Bat. It adds only the resting state, which is written straight to the
 * NMS entity. The setter raises the inherited metadataChanged flag and returns this so calls can
 * be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBatEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.ambient.Bat;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeBatEntityImpl extends FakeEquipableEntityImpl implements FakeBatEntity {

    public FakeBatEntityImpl(JavaPlugin plugin, Bat nmsEntity) {
        super(plugin, FakeEntityType.BAT, nmsEntity);
    }

    @Override
    public Bat getNmsEntity() {
        return (Bat) nmsEntity;
    }

    @Override
    public FakeBatEntity setResting(boolean resting) {
        // The getter reads the NMS value directly, so it sees this change at once.
        getNmsEntity().setResting(resting);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().isResting();
    }
}
