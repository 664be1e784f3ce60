/*
 * Exposes an armor stand backed by a server-internal armor stand object. Setters write poses and
 * flags straight onto that object and raise the inherited metadataChanged flag, while getters read
 * the values back from it. Poses cross between Bukkit EulerAngle and the internal three-float
 * vector through two private converters. Setters return this so calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {

    public FakeArmorStandEntityImpl(JavaPlugin plugin, net.minecraft.world.entity.decoration.EntityArmorStand nmsEntity) {
        super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
    }

    @Override
    public FakeArmorStandEntityImpl setHeadPose(EulerAngle pose) {
        // Every setter in this class sets metadataChanged after the write; a new setter that skips
        // it would leave that flag unaware of the change.
        getNmsEntity().a(toNMS(pose));
        super.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setBodyPose(EulerAngle pose) {
        getNmsEntity().b(toNMS(pose));
        super.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftArmPose(EulerAngle pose) {
        getNmsEntity().c(toNMS(pose));
        super.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightArmPose(EulerAngle pose) {
        getNmsEntity().d(toNMS(pose));
        super.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftLegPose(EulerAngle pose) {
        getNmsEntity().e(toNMS(pose));
        super.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightLegPose(EulerAngle pose) {
        getNmsEntity().f(toNMS(pose));
        super.metadataChanged = true;
        return this;
    }

    /**
     * Narrows each double angle to float, so a pose that is set and then read back can differ in
     * its low digits.
     */
    private Vector3f toNMS(EulerAngle angle) {
        return new Vector3f((float) angle.getX(), (float) angle.getY(), (float) angle.getZ());
    }

    @Override
    public EulerAngle getHeadPose() {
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

    /**
     * Copies the three vector components into the angle in x, y, z order, widening each from float
     * back to double.
     */
    private EulerAngle toBukkit(Vector3f vector) {
        return new EulerAngle(vector.b(), vector.c(), vector.d());
    }

    @Override
    public FakeArmorStandEntity setSmall(boolean bool) {
        getNmsEntity().u(bool);
        super.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean bool) {
        getNmsEntity().a(bool);
        super.metadataChanged = true;
        return this;
    }

    /**
     * The internal flag has the opposite sense to base plate visibility: setBasePlate(true) writes
     * false, and hasBasePlate negates the read so the two stay consistent.
     */
    @Override
    public FakeArmorStandEntity setBasePlate(boolean bool) {
        getNmsEntity().b(!bool);
        super.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean bool) {
        getNmsEntity().v(bool);
        super.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isSmall() {
        return getNmsEntity().t();
    }

    @Override
    public boolean hasArms() {
        return getNmsEntity().v();
    }

    @Override
    public boolean hasBasePlate() {
        return !getNmsEntity().x();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().z();
    }

    /**
     * The cast holds because the constructor only accepts an EntityArmorStand as the wrapped
     * entity.
     */
    @Override
    public EntityArmorStand getNmsEntity() {
        return (EntityArmorStand) super.nmsEntity;
    }
}
