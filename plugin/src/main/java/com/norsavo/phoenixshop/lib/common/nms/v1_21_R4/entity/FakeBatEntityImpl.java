/*
 * Wraps a server bat held only as an NMS object, adding a resting flag on top of the equipable
 * base. The setter writes the flag into the wrapped bat and marks metadata as changed, and the
 * getter reads it back from the same entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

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
        return (EntityBat) this.nmsEntity;
    }

    /**
     * Raising metadataChanged after writing the flag keeps this setter in line with the armor
     * stand setters; it returns this for chaining.
     */
    @Override
    public FakeBatEntity setResting(boolean resting) {
        getNmsEntity().x(resting);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().p();
    }
}
