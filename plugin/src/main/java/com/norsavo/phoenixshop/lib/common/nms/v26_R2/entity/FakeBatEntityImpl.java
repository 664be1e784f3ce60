/*
 * Fake bat over a server-side Bat, adding only the resting state on top of the equipable base. The
 * setter writes the flag to the wrapped bat, raises metadataChanged and returns this for chaining.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBatEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.world.entity.ambient.Bat;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeBatEntityImpl extends FakeEquipableEntityImpl implements FakeBatEntity {

    public FakeBatEntityImpl(JavaPlugin plugin, Bat nmsEntity) {
        // The type is fixed to BAT, and getNmsEntity relies on the passed object being a Bat.
        super(plugin, FakeEntityType.BAT, nmsEntity);
    }

    @Override
    public Bat getNmsEntity() {
        return (Bat) nmsEntity;
    }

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
