/*
 * Adapts an NMS armor stand to the plugin's fake armor stand interface, reusing the
 * equipable-entity base for everything except poses and appearance flags. Each setter writes
 * straight into the wrapped entity, raises the inherited metadataChanged flag and returns this for
 * chaining. Each getter reads the value back from the same entity and converts it. Pose values
 * pass through toNMS and toBukkit, and the base plate flag is inverted on both the write and read
 * sides.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {

    public FakeArmorStandEntityImpl(JavaPlugin plugin, EntityArmorStand entity) {
        // Tags the wrapper as ARMOR_STAND for the base class.
        super(plugin, FakeEntityType.ARMOR_STAND, entity);
    }

    // --- Poses ---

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
     * Each double component is narrowed to float, so a pose does not round-trip exactly: an x of
     * 0.1 is stored as 0.1f and reads back through toBukkit as 0.10000000149011612.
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
     * Reads the three float components back in the same x, y, z order that toNMS wrote them, and
     * widens them to double.
     */
    private EulerAngle toBukkit(Vector3f vector) {
        return new EulerAngle(vector.a(), vector.b(), vector.c());
    }

    // --- Flags ---

    @Override
    public FakeArmorStandEntity setSmall(boolean small) {
        getNmsEntity().u(small);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean arms) {
        getNmsEntity().a(arms);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setBasePlate(boolean basePlate) {
        // The value is inverted: setBasePlate(true) passes false into b, and hasBasePlate negates
        // p() in the same way, so a value written here reads back unchanged.
        getNmsEntity().b(!basePlate);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setMarker(boolean marker) {
        getNmsEntity().v(marker);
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
        return getNmsEntity().t();
    }

    // --- Internals ---

    @Override
    public EntityArmorStand getNmsEntity() {
        // The cast relies on the constructor having passed an EntityArmorStand to the superclass
        // as the wrapped entity.
        return (EntityArmorStand) this.nmsEntity;
    }

}
