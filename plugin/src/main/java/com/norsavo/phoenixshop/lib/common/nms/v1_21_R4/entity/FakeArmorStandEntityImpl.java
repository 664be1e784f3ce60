/*
 * Wraps a server armor stand that exists only as an NMS object, exposing its six limb poses and
 * its small, arms, base plate and marker flags through the Bukkit-style interface. Every setter
 * writes straight into the wrapped entity, raises the inherited metadataChanged flag and returns
 * this for chaining. Getters read back from the same entity, converting between Bukkit EulerAngle
 * and NMS Vector3f.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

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
        // Each pose setter follows this pattern: convert the angle, store it on the NMS stand,
        // then mark metadata as changed.
        getNmsEntity().a(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setBodyPose(EulerAngle angle) {
        getNmsEntity().b(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftArmPose(EulerAngle angle) {
        getNmsEntity().c(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightArmPose(EulerAngle angle) {
        getNmsEntity().d(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftLegPose(EulerAngle angle) {
        getNmsEntity().e(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightLegPose(EulerAngle angle) {
        getNmsEntity().f(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    /**
     * Copies x, y and z unchanged apart from narrowing to float, so EulerAngle(0.5, 1.0, 0.0)
     * becomes Vector3f(0.5f, 1.0f, 0.0f) with no unit conversion.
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
     * Reverses toNMS by widening the three float components back to double; a value set earlier
     * may come back with float rounding, such as 0.1 returning as about 0.10000000149.
     */
    private EulerAngle toBukkit(Vector3f vector) {
        return new EulerAngle(vector.b(), vector.c(), vector.d());
    }

    /**
     * The flag setters return the interface type, while the pose setters return this concrete
     * class.
     */
    @Override
    public FakeArmorStandEntity setSmall(boolean flag) {
        getNmsEntity().u(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean flag) {
        getNmsEntity().a(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setBasePlate(boolean flag) {
        // The NMS flag is inverted ("no base plate")
        getNmsEntity().b(!flag);
        // The raised flag covers the inverted store too, since the change is a metadata write
        // either way.
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean flag) {
        getNmsEntity().v(flag);
        this.metadataChanged = true;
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
        // Negates the stored flag to match setBasePlate: setBasePlate(true) stores false, so this
        // returns !false, which is true.
        return !getNmsEntity().u();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().x();
    }

    /**
     * The cast relies on the inherited field holding the EntityArmorStand passed to the
     * constructor.
     */
    @Override
    public EntityArmorStand getNmsEntity() {
        return ((EntityArmorStand) super.nmsEntity);
    }
}
