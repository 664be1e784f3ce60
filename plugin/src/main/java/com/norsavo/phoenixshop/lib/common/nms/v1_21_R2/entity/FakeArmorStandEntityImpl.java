/*
 * Wraps a server armor-stand entity as a fake armor stand. Setters write poses and flags straight
 * into the wrapped entity and raise the inherited metadataChanged flag, while getters read from
 * the same entity, so no state is kept here. Poses convert between Bukkit EulerAngle and the
 * server's Vector3f component by component, with no scaling either way.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {
  public FakeArmorStandEntityImpl(JavaPlugin plugin, EntityArmorStand nmsEntity) {
    // Passes the fixed ARMOR_STAND type to the equipable base along with the entity it wraps.
    super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
  }

  @Override
  public FakeArmorStandEntityImpl setHeadPose(EulerAngle angle) {
    this.getNmsEntity().a(toNMS(angle));
    // Each setter here raises the inherited metadataChanged flag after writing to the entity; a
    // new setter that skips it leaves its change unflagged.
    metadataChanged = true;
    return this;
  }

  @Override
  public FakeArmorStandEntityImpl setBodyPose(EulerAngle angle) {
    this.getNmsEntity().b(toNMS(angle));
    metadataChanged = true;
    return this;
  }

  @Override
  public FakeArmorStandEntityImpl setLeftArmPose(EulerAngle angle) {
    this.getNmsEntity().c(toNMS(angle));
    metadataChanged = true;
    return this;
  }

  @Override
  public FakeArmorStandEntityImpl setRightArmPose(EulerAngle angle) {
    this.getNmsEntity().d(toNMS(angle));
    metadataChanged = true;
    return this;
  }

  @Override
  public FakeArmorStandEntityImpl setLeftLegPose(EulerAngle angle) {
    this.getNmsEntity().e(toNMS(angle));
    metadataChanged = true;
    return this;
  }

  @Override
  public FakeArmorStandEntityImpl setRightLegPose(EulerAngle angle) {
    this.getNmsEntity().f(toNMS(angle));
    metadataChanged = true;
    return this;
  }

  private Vector3f toNMS(EulerAngle angle) {
    // Each double is narrowed to float with no scaling, so an angle of (0.5, 0, 0) becomes
    // Vector3f(0.5f, 0f, 0f).
    return new Vector3f((float) angle.getX(), (float) angle.getY(), (float) angle.getZ());
  }

  @Override
  public EulerAngle getHeadPose() {
    // Getters build a fresh EulerAngle from the entity's current pose on each call, so they
    // reflect any setter immediately.
    return toBukkit(getNmsEntity().A());
  }

  @Override
  public EulerAngle getBodyPose() {
    return toBukkit(getNmsEntity().B());
  }

  @Override
  public EulerAngle getLeftArmPose() {
    return toBukkit(getNmsEntity().C());
  }

  @Override
  public EulerAngle getRightArmPose() {
    return toBukkit(getNmsEntity().D());
  }

  @Override
  public EulerAngle getLeftLegPose() {
    return toBukkit(getNmsEntity().E());
  }

  @Override
  public EulerAngle getRightLegPose() {
    return toBukkit(getNmsEntity().F());
  }

  private EulerAngle toBukkit(Vector3f vector) {
    // The reverse of toNMS: each float component is widened back to double, so (0.5f, 0f, 0f)
    // yields EulerAngle(0.5, 0, 0).
    return new EulerAngle(vector.b(), vector.c(), vector.d());
  }

  @Override
  public FakeArmorStandEntity setSmall(boolean flag) {
    this.getNmsEntity().u(flag);
    metadataChanged = true;
    return this;
  }

  @Override
  public FakeArmorStandEntity setArms(boolean flag) {
    this.getNmsEntity().a(flag);
    metadataChanged = true;
    return this;
  }

  @Override
  public FakeArmorStandEntity setBasePlate(boolean flag) {
    // The value is stored inverted and inverted again in hasBasePlate, so setBasePlate(true)
    // writes false to the entity and hasBasePlate then returns true.
    this.getNmsEntity().b(!flag);
    metadataChanged = true;
    return this;
  }

  @Override
  public FakeArmorStandEntity setMarker(boolean flag) {
    this.getNmsEntity().v(flag);
    metadataChanged = true;
    return this;
  }

  @Override
  public boolean isSmall() {
    return this.getNmsEntity().t();
  }

  @Override
  public boolean hasArms() {
    return this.getNmsEntity().v();
  }

  @Override
  public boolean hasBasePlate() {
    return !this.getNmsEntity().x();
  }

  @Override
  public boolean hasMarker() {
    return this.getNmsEntity().z();
  }

  @Override
  public EntityArmorStand getNmsEntity() {
    // The cast holds as long as nmsEntity is still the EntityArmorStand given to the constructor.
    return (EntityArmorStand) nmsEntity;
  }
}
