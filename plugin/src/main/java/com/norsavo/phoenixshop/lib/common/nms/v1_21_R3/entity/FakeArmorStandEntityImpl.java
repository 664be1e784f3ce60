/*
 * Wraps a server-side armor stand behind the plugin's fake-entity interface. Pose setters convert
 * Bukkit EulerAngle radians into NMS Vector3f, write them to the wrapped entity and set the
 * inherited metadataChanged flag. Pose getters convert back the other way. Each setter returns
 * this so calls can be chained. Boolean flags go straight to the entity, except the base plate,
 * which is stored inverted.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {

    /**
     * The constructor accepts only an EntityArmorStand, which is what lets getNmsEntity cast
     * without checking.
     */
    public FakeArmorStandEntityImpl(JavaPlugin plugin, EntityArmorStand nmsEntity) {
        super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
    }

    /**
     * Each pose setter sets metadataChanged on every call, even when the new angle equals the
     * current one.
     */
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
     * Each component is cast from double to float with X, Y and Z kept in order. A value like
     * 0.123456789 is stored as about 0.12345679.
     */
    private Vector3f toNMS(EulerAngle angle) {
        return new Vector3f((float) angle.getX(), (float) angle.getY(), (float) angle.getZ());
    }

    @Override
    public EulerAngle getHeadPose() {
        return toBukkit(getNmsEntity().y());
    }

    @Override
    public EulerAngle getBodyPose() {
        return toBukkit(getNmsEntity().z());
    }

    @Override
    public EulerAngle getLeftArmPose() {
        return toBukkit(getNmsEntity().A());
    }

    @Override
    public EulerAngle getRightArmPose() {
        return toBukkit(getNmsEntity().B());
    }

    @Override
    public EulerAngle getLeftLegPose() {
        return toBukkit(getNmsEntity().C());
    }

    @Override
    public EulerAngle getRightLegPose() {
        return toBukkit(getNmsEntity().D());
    }

    /**
     * Widens the float components back to double, so a set followed by a get returns the
     * float-rounded angle, not the exact input.
     */
    private EulerAngle toBukkit(Vector3f vector) {
        return new EulerAngle(vector.b(), vector.c(), vector.d());
    }

    /**
     * The flag setters return the interface type, while the pose setters return the concrete
     * class; both return the same instance.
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
     * The flag is negated before it is stored, and hasBasePlate negates it again on read. So
     * setBasePlate(true) stores false, and hasBasePlate then reports true.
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
        return getNmsEntity().p();
    }

    @Override
    public boolean hasArms() {
        return getNmsEntity().t();
    }

    @Override
    public boolean hasBasePlate() {
        return !getNmsEntity().u();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().x();
    }

    /**
     * Casts the inherited field to the armor-stand type passed to the constructor.
     */
    @Override
    public EntityArmorStand getNmsEntity() {
        return (EntityArmorStand) nmsEntity;
    }
}
