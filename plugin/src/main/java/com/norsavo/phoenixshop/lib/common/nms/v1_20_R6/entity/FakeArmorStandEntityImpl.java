/*
 * Armor stand fake entity that keeps its state in a wrapped server-side EntityArmorStand. Each
 * pose setter converts a Bukkit EulerAngle to a float Vector3f, writes it to the NMS entity, sets
 * the inherited metadataChanged flag and returns this for chaining, and the boolean setters follow
 * the same pattern. Getters read the NMS values and convert them back. This class declares no
 * fields of its own.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {

    public FakeArmorStandEntityImpl(JavaPlugin plugin, EntityArmorStand nmsEntity) {
        super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
    }

    @Override
    public FakeArmorStandEntityImpl setHeadPose(EulerAngle angle) {
        getNmsEntity().a(toNMS(angle));
        // Set after the write so the inherited flag marks a pending metadata change; every setter
        // in this class does the same.
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setBodyPose(EulerAngle angle) {
        getNmsEntity().b(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftArmPose(EulerAngle angle) {
        getNmsEntity().c(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightArmPose(EulerAngle angle) {
        getNmsEntity().d(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftLegPose(EulerAngle angle) {
        getNmsEntity().e(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightLegPose(EulerAngle angle) {
        getNmsEntity().f(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    /**
     * Narrows each radian component from double to float, e.g. EulerAngle(0.5, 1.0, 0) becomes
     * Vector3f(0.5f, 1.0f, 0f), so a get after a set may not return the exact double that was
     * passed.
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
        return toBukkit(getNmsEntity().G());
    }

    /**
     * Builds the angle from the vector's b, c and d, in that order, as x, y and z, widening each
     * float back to double.
     */
    private EulerAngle toBukkit(Vector3f vector) {
        return new EulerAngle(vector.b(), vector.c(), vector.d());
    }

    @Override
    public FakeArmorStandEntity setSmall(boolean flag) {
        getNmsEntity().t(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean flag) {
        getNmsEntity().a(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setBasePlate(boolean flag) {
        // The value is negated before it reaches the NMS entity, and hasBasePlate negates what it
        // reads, so callers see the Bukkit meaning while the NMS side holds the opposite.
        getNmsEntity().b(!flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean flag) {
        getNmsEntity().u(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isSmall() {
        return getNmsEntity().u();
    }

    @Override
    public boolean hasArms() {
        return getNmsEntity().v();
    }

    @Override
    public boolean hasBasePlate() {
        return !getNmsEntity().y();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().z();
    }

    @Override
    public EntityArmorStand getNmsEntity() {
        // The constructor only accepts an EntityArmorStand and hands it to super, which is why
        // this narrowing cast is expected to succeed.
        return (EntityArmorStand) nmsEntity;
    }
}
