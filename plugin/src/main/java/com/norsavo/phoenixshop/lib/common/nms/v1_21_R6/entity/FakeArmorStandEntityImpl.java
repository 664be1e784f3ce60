/*
 * Wraps a server-side armor stand as a fake entity of type ARMOR_STAND. It reads and writes the
 * six limb poses and the small, arms, base plate and marker flags directly on that wrapped entity.
 * Every setter changes the entity, then sets the inherited metadataChanged flag and returns this
 * so calls can be chained; nothing in this class clears the flag. Poses are converted between
 * Bukkit's EulerAngle, which holds double radians, and the server's Vector3f, which holds floats.
 * So a pose that is set and then read back passes through float precision.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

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
        // Each setter raises this flag only after changing the wrapped entity, so the flag never
        // signals a change that has not been applied.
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
     * Narrows each EulerAngle component from double to float in x, y, z order; precision beyond
     * float is lost here.
     */
    private Vector3f toNMS(EulerAngle angle) {
        return new Vector3f((float) angle.getX(), (float) angle.getY(), (float) angle.getZ());
    }

    @Override
    public EulerAngle getHeadPose() {
        return toBukkit(getNmsEntity().u());
    }

    @Override
    public EulerAngle getBodyPose() {
        return toBukkit(getNmsEntity().v());
    }

    @Override
    public EulerAngle getLeftArmPose() {
        return toBukkit(getNmsEntity().x());
    }

    @Override
    public EulerAngle getRightArmPose() {
        return toBukkit(getNmsEntity().y());
    }

    @Override
    public EulerAngle getLeftLegPose() {
        return toBukkit(getNmsEntity().z());
    }

    @Override
    public EulerAngle getRightLegPose() {
        return toBukkit(getNmsEntity().A());
    }

    /**
     * Widens the float components back to double, so a round trip can shift low digits: setting
     * 0.1 reads back as about 0.10000000149.
     */
    private EulerAngle toBukkit(Vector3f vector) {
        return new EulerAngle(vector.a(), vector.b(), vector.c());
    }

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
        // The wrapped entity stores the opposite of the base plate flag, so true is passed as
        // false here. hasBasePlate negates it again, so setBasePlate(true) followed by
        // hasBasePlate() gives true.
        getNmsEntity().b(!flag);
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
        return getNmsEntity().t();
    }

    @Override
    public EntityArmorStand getNmsEntity() {
        // The constructor only accepts an EntityArmorStand and hands it to the superclass, so this
        // cast matches the object passed in.
        return (EntityArmorStand) nmsEntity;
    }
}
