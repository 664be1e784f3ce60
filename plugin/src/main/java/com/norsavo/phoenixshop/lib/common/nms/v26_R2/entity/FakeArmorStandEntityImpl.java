/*
 * Fake armor stand over a server-side ArmorStand. Pose setters convert Bukkit EulerAngles into
 * Minecraft Rotations, and pose getters convert them back. The flag setters map onto the stand's
 * own flags. Every setter raises metadataChanged and returns this, so calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {

    public FakeArmorStandEntityImpl(JavaPlugin plugin, ArmorStand nmsEntity) {
        // The entity type is fixed to ARMOR_STAND, and getNmsEntity relies on the passed object
        // being an ArmorStand.
        super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
    }

    @Override
    public FakeArmorStandEntityImpl setHeadPose(EulerAngle angle) {
        // Angles are converted before storing. Because conversion narrows to float, reading a pose
        // back can differ slightly from the EulerAngle given.
        getNmsEntity().setHeadPose(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setBodyPose(EulerAngle angle) {
        getNmsEntity().setBodyPose(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftArmPose(EulerAngle angle) {
        getNmsEntity().setLeftArmPose(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightArmPose(EulerAngle angle) {
        getNmsEntity().setRightArmPose(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setLeftLegPose(EulerAngle angle) {
        getNmsEntity().setLeftLegPose(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntityImpl setRightLegPose(EulerAngle angle) {
        getNmsEntity().setRightLegPose(toNMS(angle));
        metadataChanged = true;
        return this;
    }

    /**
     * The x, y and z components are cast from double to float, losing precision beyond float
     * range. For example, 0.1 is stored as the nearest float and comes back as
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

    private EulerAngle toBukkit(Rotations vector) {
        // The float components of Rotations widen to double without loss, so the getters return
        // exactly the stored float values.
        return new EulerAngle(vector.x(), vector.y(), vector.z());
    }

    @Override
    public FakeArmorStandEntity setSmall(boolean flag) {
        getNmsEntity().setSmall(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean flag) {
        // The arms flag maps to the stand's show-arms state.
        getNmsEntity().setShowArms(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setBasePlate(boolean flag) {
        // The meaning is inverted: setBasePlate(true) calls setNoBasePlate(false), which
        // hasBasePlate reports as true.
        getNmsEntity().setNoBasePlate(!flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean flag) {
        getNmsEntity().setMarker(flag);
        metadataChanged = true;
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
        // Reads the positive show state, matching the inversion in setBasePlate.
        return getNmsEntity().showBasePlate();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().isMarker();
    }

    @Override
    public ArmorStand getNmsEntity() {
        return (ArmorStand) nmsEntity;
    }
}
