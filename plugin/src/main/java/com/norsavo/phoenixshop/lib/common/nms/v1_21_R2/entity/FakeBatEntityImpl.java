/*
 * Wraps a server bat entity as a fake bat on the equipable base, adding a resting flag: setResting
 * writes it into the wrapped entity and raises metadataChanged, and isResting reads it back from
 * the entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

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

  @Override
  public FakeBatEntity setResting(boolean resting) {
    getNmsEntity().x(resting);
    metadataChanged = true;
    return this;
  }

  @Override
  public boolean isResting() {
    return getNmsEntity().t();
  }
}
