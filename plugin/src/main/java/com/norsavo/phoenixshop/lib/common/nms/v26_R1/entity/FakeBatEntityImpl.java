/*
 * Fake bat that stores its resting state on the wrapped server Bat. Changing that state sets
 * metadataChanged so the update is marked.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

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

    /**
     * Returns this so it can be chained with other calls.
     */
    @Override
    public FakeBatEntity setResting(boolean resting) {
        getNmsEntity().setResting(resting);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().isResting();
    }
}
