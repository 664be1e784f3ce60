/*
 * Wraps a server-side bat object as a fake entity of type BAT, exposing only its resting state.
 * Setting it writes to the wrapped bat and raises the inherited metadataChanged flag; reading it
 * queries the bat directly.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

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
        // The cast holds because the constructor only accepts an EntityBat.
        return (EntityBat) nmsEntity;
    }

    @Override
    public FakeBatEntity setResting(boolean resting) {
        getNmsEntity().w(resting);
        // Marks the change so the updated resting state is known to differ from what was last
        // applied.
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResting() {
        return getNmsEntity().p();
    }
}
