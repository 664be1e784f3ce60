/*
 * Wraps a server-side armor stand as a fake equipable entity. Pose setters convert Bukkit
 * EulerAngle radians to the server's float Vector3f and getters convert back, with each part of
 * the pose handled by its own short-named server method. Every setter sets metadataChanged and
 * returns this for chaining. The base-plate flag is stored inverted and negated on both write and
 * read.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

public class FakeArmorStandEntityImpl extends FakeEquipableEntityImpl implements FakeArmorStandEntity {
    /**
     * The type is fixed to ARMOR_STAND, so callers supply only the plugin and the server entity.
     */
    public FakeArmorStandEntityImpl(JavaPlugin plugin, EntityArmorStand nmsEntity) {
        super(plugin, FakeEntityType.ARMOR_STAND, nmsEntity);
    }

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

    private Vector3f toNMS(EulerAngle eulerAngle) {
        // Doubles are narrowed to float, so a pose read back may differ slightly from the one set;
        // for example, 0.1 rad comes back as about 0.10000000149.
        return new Vector3f((float) eulerAngle.getX(), (float) eulerAngle.getY(), (float) eulerAngle.getZ());
    }

    @Override
    public EulerAngle getHeadPose() {
        return toBukkit(getNmsEntity().s());
    }

    @Override
    public EulerAngle getBodyPose() {
        return toBukkit(getNmsEntity().v());
    }

    @Override
    public EulerAngle getLeftArmPose() {
        return toBukkit(getNmsEntity().w());
    }

    @Override
    public EulerAngle getRightArmPose() {
        return toBukkit(getNmsEntity().x());
    }

    @Override
    public EulerAngle getLeftLegPose() {
        return toBukkit(getNmsEntity().z());
    }

    @Override
    public EulerAngle getRightLegPose() {
        return toBukkit(getNmsEntity().A());
    }

    private EulerAngle toBukkit(Vector3f vector) {
        // The float components are widened to double for EulerAngle and keep their float
        // precision.
        return new EulerAngle(vector.a(), vector.b(), vector.c());
    }

    @Override
    public FakeArmorStandEntity setSmall(boolean small) {
        getNmsEntity().u(small);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setArms(boolean visible) {
        // Unlike the pose setters, these flag setters return the interface type rather than this
        // concrete class.
        getNmsEntity().a(visible);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeArmorStandEntity setBasePlate(boolean basePlate) {
        // the entity stores the inverse flag (no base plate)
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
        // This negates the inverted stored flag, so setBasePlate(true) followed by hasBasePlate()
        // returns true.
        return !getNmsEntity().p();
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().r();
    }

    @Override
    public EntityArmorStand getNmsEntity() {
        // The cast holds because the constructor accepts only an EntityArmorStand.
        return (EntityArmorStand) nmsEntity;
    }
}
