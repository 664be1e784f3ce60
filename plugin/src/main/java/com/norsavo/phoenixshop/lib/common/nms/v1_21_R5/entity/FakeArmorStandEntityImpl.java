/*
 * Wraps a server-side armor stand object as a fake entity, reading and writing its poses and flags
 * directly on that object. Each setter changes the wrapped object, raises the inherited
 * metadataChanged flag and returns this for chaining. Poses are converted between Bukkit's
 * EulerAngle and the server's Vector3f component by component. The base plate flag is stored
 * inverted, so the setter and getter both negate it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {

    public FakeArmorStandEntityImpl(JavaPlugin plugin, EntityArmorStand nmsEntity) {
        // Passes the armor stand type so the shared superclass knows which kind of fake entity
        // this is.
        super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
    }

    @Override
    public FakeArmorStandEntityImpl setHeadPose(EulerAngle angle) {
        // Raising metadataChanged after each change is what records that the wrapped entity's
        // state differs from what was last applied; a setter that skipped it would leave the
        // change unmarked.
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
     * Each of X, Y and Z is cast from double to float with no unit change, so a pose read back can
     * differ slightly; for example 0.1 becomes the float nearest 0.1.
     */
    private Vector3f toNMS(EulerAngle angle) {
        return new Vector3f((float) angle.getX(), (float) angle.getY(), (float) angle.getZ());
    }

    @Override
    public EulerAngle getHeadPose() {
        return toBukkit(getNmsEntity().x());
    }

    @Override
    public EulerAngle getBodyPose() {
        return toBukkit(getNmsEntity().y());
    }

    @Override
    public EulerAngle getLeftArmPose() {
        return toBukkit(getNmsEntity().z());
    }

    @Override
    public EulerAngle getRightArmPose() {
        return toBukkit(getNmsEntity().A());
    }

    @Override
    public EulerAngle getLeftLegPose() {
        return toBukkit(getNmsEntity().B());
    }

    @Override
    public EulerAngle getRightLegPose() {
        return toBukkit(getNmsEntity().C());
    }

    /**
     * Reverses toNMS by reading the three float components back into an EulerAngle in the same X,
     * Y, Z order.
     */
    private EulerAngle toBukkit(Vector3f vector) {
        return new EulerAngle(vector.a(), vector.b(), vector.c());
    }

    /**
     * Pose setters return the concrete class while these flag setters return the interface type;
     * both return this.
     */
    @Override
    public FakeArmorStandEntity setSmall(boolean flag) {
        getNmsEntity().t(flag);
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
        // The wrapped entity holds the opposite of the base plate flag: setBasePlate(true) stores
        // false here.
        getNmsEntity().b(!flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean flag) {
        getNmsEntity().u(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isSmall() {
        return getNmsEntity().p();
    }

    @Override
    public boolean hasArms() {
        return getNmsEntity().s();
    }

    @Override
    public boolean hasBasePlate() {
        // Negates the stored value again, so after setBasePlate(true) the stored false yields
        // true.
        return !getNmsEntity().u();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().w();
    }

    @Override
    public EntityArmorStand getNmsEntity() {
        // The cast relies on the constructor having received an EntityArmorStand, which is then
        // held in the inherited nmsEntity field.
        return (EntityArmorStand) nmsEntity;
    }

}
