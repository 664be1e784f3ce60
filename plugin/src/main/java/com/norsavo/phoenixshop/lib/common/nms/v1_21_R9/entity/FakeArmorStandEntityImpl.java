/*
 * Wraps a server-side armor stand so its six poses and four display flags can be read and changed
 * through the FakeArmorStandEntity interface. Each setter writes straight to the wrapped entity,
 * sets the inherited metadataChanged flag and returns the same object so calls can be chained.
 * Getters read the entity directly and leave the flag alone. Poses pass between Bukkit's
 * EulerAngle and the server's Vector3f through toNMS and toBukkit, one component at a time.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

/**
 * <p>
 * Implementation for the {@link FakeArmorStandEntity} interface.
 * </p>
 */
public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {

    /**
     * Tags the wrapper with ARMOR_STAND and hands the server entity to the equipable base class.
     */
    public FakeArmorStandEntityImpl(JavaPlugin plugin, EntityArmorStand nmsEntity) {
        super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
    }

    @Override
    public FakeArmorStandEntityImpl setHeadPose(EulerAngle angle) {
        getNmsEntity().a(toNMS(angle));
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
     * Narrows each double component to float in x, y, z order, so detail beyond float precision is
     * lost; an x of 0.1 becomes the nearest float to 0.1.
     */
    private Vector3f toNMS(EulerAngle angle) {
        return new Vector3f((float) angle.getX(), (float) angle.getY(), (float) angle.getZ());
    }

    /**
     * Each pose getter builds a fresh EulerAngle from the entity's current vector.
     */
    @Override
    public EulerAngle getHeadPose() {
        return toBukkit(getNmsEntity().v());
    }

    @Override
    public EulerAngle getBodyPose() {
        return toBukkit(getNmsEntity().w());
    }

    @Override
    public EulerAngle getLeftArmPose() {
        return toBukkit(getNmsEntity().x());
    }

    @Override
    public EulerAngle getRightArmPose() {
        return toBukkit(getNmsEntity().z());
    }

    @Override
    public EulerAngle getLeftLegPose() {
        return toBukkit(getNmsEntity().A());
    }

    @Override
    public EulerAngle getRightLegPose() {
        return toBukkit(getNmsEntity().B());
    }

    /**
     * Rebuilds an angle from the vector's a, b and c components, the inverse of toNMS. A pose that
     * is set and then read back can differ slightly from the input because it passed through
     * float.
     */
    private EulerAngle toBukkit(Vector3f vector) {
        return new EulerAngle(vector.a(), vector.b(), vector.c());
    }

    /**
     * The flag setters declare the interface as their return type, unlike the pose setters, but
     * still return this same object.
     */
    @Override
    public FakeArmorStandEntity setSmall(boolean flag) {
        getNmsEntity().u(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean flag) {
        getNmsEntity().a(flag);
        metadataChanged = true;
        return this;
    }

    /**
     * The entity stores the opposite of the base-plate flag, so the value is negated here and
     * again in hasBasePlate. setBasePlate(true) passes false, and hasBasePlate then returns
     * !false, which is true.
     */
    @Override
    public FakeArmorStandEntity setBasePlate(boolean flag) {
        getNmsEntity().b(!flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean flag) {
        getNmsEntity().v(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isSmall() {
        return getNmsEntity().m();
    }

    @Override
    public boolean hasArms() {
        return getNmsEntity().n();
    }

    @Override
    public boolean hasBasePlate() {
        return !getNmsEntity().p();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().s();
    }

    /**
     * The cast depends on the constructor, which accepts only an EntityArmorStand and passes it to
     * the base class.
     */
    @Override
    public EntityArmorStand getNmsEntity() {
        return (EntityArmorStand) nmsEntity;
    }
}
