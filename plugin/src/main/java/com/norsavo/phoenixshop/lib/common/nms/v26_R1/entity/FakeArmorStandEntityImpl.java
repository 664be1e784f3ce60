/*
 * Fake armor stand that changes the wrapped server ArmorStand directly and sets metadataChanged
 * after each change. Pose setters turn Bukkit EulerAngles into server Rotations by narrowing each
 * axis to float, and pose getters turn them back, so a value read back can differ from the one set
 * by float rounding. Setters return this so calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {

    public FakeArmorStandEntityImpl(JavaPlugin plugin, ArmorStand nmsEntity) {
        super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
    }

    @Override
    public FakeArmorStandEntityImpl setHeadPose(EulerAngle angle) {
        // Each pose setter sets its pose on the server entity, then raises the flag, so a chain of
        // setters needs only one metadata update afterwards.
        getNmsEntity().setHeadPose(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setBodyPose(EulerAngle angle) {
        getNmsEntity().setBodyPose(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftArmPose(EulerAngle angle) {
        getNmsEntity().setLeftArmPose(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightArmPose(EulerAngle angle) {
        getNmsEntity().setRightArmPose(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftLegPose(EulerAngle angle) {
        getNmsEntity().setLeftLegPose(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightLegPose(EulerAngle angle) {
        getNmsEntity().setRightLegPose(toNMS(angle));
        this.metadataChanged = true;
        return this;
    }

    /**
     * Casting each double axis to float loses precision; for example, 0.1 read back is
     * 0.10000000149011612.
     */
    private Rotations toNMS(EulerAngle angle) {
        return new Rotations((float) angle.getX(), (float) angle.getY(), (float) angle.getZ());
    }

    @Override
    public EulerAngle getHeadPose() {
        return toBukkit(getNmsEntity().getHeadPose());
    }

    @Override
    public EulerAngle getBodyPose() {
        return toBukkit(getNmsEntity().getBodyPose());
    }

    @Override
    public EulerAngle getLeftArmPose() {
        return toBukkit(getNmsEntity().getLeftArmPose());
    }

    @Override
    public EulerAngle getRightArmPose() {
        return toBukkit(getNmsEntity().getRightArmPose());
    }

    @Override
    public EulerAngle getLeftLegPose() {
        return toBukkit(getNmsEntity().getLeftLegPose());
    }

    @Override
    public EulerAngle getRightLegPose() {
        return toBukkit(getNmsEntity().getRightLegPose());
    }

    /**
     * Copies the three float axes back into a double-based EulerAngle.
     */
    private EulerAngle toBukkit(Rotations vector) {
        return new EulerAngle(vector.x(), vector.y(), vector.z());
    }

    /**
     * The flag setters below have the same shape as the pose setters and also return this.
     */
    @Override
    public FakeArmorStandEntity setSmall(boolean flag) {
        getNmsEntity().setSmall(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean flag) {
        getNmsEntity().setShowArms(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setBasePlate(boolean flag) {
        // The value passed to setNoBasePlate is the negated flag.
        getNmsEntity().setNoBasePlate(!flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean flag) {
        getNmsEntity().setMarker(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isSmall() {
        return getNmsEntity().isSmall();
    }

    @Override
    public boolean hasArms() {
        return getNmsEntity().showArms();
    }

    @Override
    public boolean hasBasePlate() {
        return !getNmsEntity().showBasePlate();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().isMarker();
    }

    /**
     * The cast relies on the constructor accepting only an ArmorStand.
     */
    @Override
    public ArmorStand getNmsEntity() {
        return (ArmorStand) nmsEntity;
    }
}
