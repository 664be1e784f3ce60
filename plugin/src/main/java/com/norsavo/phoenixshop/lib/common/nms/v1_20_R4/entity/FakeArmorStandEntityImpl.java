package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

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

    /**
     * Every pose setter follows one pattern: convert, write one pose property, mark the metadata
     * changed. Returning the implementation type keeps chained calls on this class.
     */
    @Override
    public FakeArmorStandEntityImpl setHeadPose(EulerAngle headPose) {
        getNmsEntity().a(toNMS(headPose));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setBodyPose(EulerAngle bodyPose) {
        getNmsEntity().b(toNMS(bodyPose));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftArmPose(EulerAngle leftArmPose) {
        getNmsEntity().c(toNMS(leftArmPose));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightArmPose(EulerAngle rightArmPose) {
        getNmsEntity().d(toNMS(rightArmPose));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftLegPose(EulerAngle leftLegPose) {
        getNmsEntity().e(toNMS(leftLegPose));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightLegPose(EulerAngle rightLegPose) {
        getNmsEntity().f(toNMS(rightLegPose));
        metadataChanged = true;
        return this;
    }

    /**
     * Each component is cast from double to float, so a round trip loses precision. For example, a
     * head pose X of 0.1 comes back from getHeadPose as about 0.10000000149.
     */
    private Vector3f toNMS(EulerAngle eulerAngle) {
        return new Vector3f((float) eulerAngle.getX(), (float) eulerAngle.getY(), (float) eulerAngle.getZ());
    }

    @Override
    public EulerAngle getHeadPose() {
        return toBukkit(getNmsEntity().B());
    }

    @Override
    public EulerAngle getBodyPose() {
        return toBukkit(getNmsEntity().C());
    }

    @Override
    public EulerAngle getLeftArmPose() {
        return toBukkit(getNmsEntity().D());
    }

    @Override
    public EulerAngle getRightArmPose() {
        return toBukkit(getNmsEntity().E());
    }

    @Override
    public EulerAngle getLeftLegPose() {
        return toBukkit(getNmsEntity().G());
    }

    @Override
    public EulerAngle getRightLegPose() {
        return toBukkit(getNmsEntity().H());
    }

    /**
     * Reads the three float components in X, Y, Z order and widens them to double.
     */
    private EulerAngle toBukkit(Vector3f vector3f) {
        return new EulerAngle(vector3f.b(), vector3f.c(), vector3f.d());
    }

    /**
     * Unlike the pose setters, the flag setters return the interface type, so later chained calls
     * see only FakeArmorStandEntity methods.
     */
    @Override
    public FakeArmorStandEntity setSmall(boolean small) {
        getNmsEntity().t(small);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean arms) {
        getNmsEntity().a(arms);
        metadataChanged = true;
        return this;
    }

    /**
     * The stored property is the opposite of showing a base plate. The argument is negated on the
     * way in, and hasBasePlate negates it back on the way out.
     */
    @Override
    public FakeArmorStandEntity setBasePlate(boolean basePlate) {
        getNmsEntity().s(!basePlate);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean marker) {
        getNmsEntity().u(marker);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isSmall() {
        return getNmsEntity().u();
    }

    @Override
    public boolean hasArms() {
        return getNmsEntity().w();
    }

    @Override
    public boolean hasBasePlate() {
        return !getNmsEntity().y();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().A();
    }

    /**
     * The constructor accepts only an EntityArmorStand and passes it to the superclass; this cast
     * relies on that.
     */
    @Override
    public EntityArmorStand getNmsEntity() {
        return ((EntityArmorStand) nmsEntity);
    }
}
