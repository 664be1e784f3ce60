/*
 * Wraps a server-side armor stand as a fake entity with Bukkit-style accessors. Each setter
 * changes the wrapped entity and sets the inherited metadataChanged flag, then returns this so
 * calls can be chained. Poses convert between Bukkit EulerAngle and Minecraft's float Vector3f in
 * both directions. The base-plate value is stored negated in the entity, so its setter and getter
 * both flip it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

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
        // Java picks this a overload by its Vector3f argument; setArms uses the boolean a.
        getNmsEntity().a(toNMS(angle));
        // Each mutator sets this flag after changing the entity. Skipping it in a new setter would
        // leave that change unflagged.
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

    private Vector3f toNMS(EulerAngle angle) {
        // EulerAngle components are doubles; narrowing to float means a pose read back after a set
        // may differ slightly in the low digits.
        return new Vector3f((float) angle.getX(), (float) angle.getY(), (float) angle.getZ());
    }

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
        // The right-arm getter reads z, not y, while the other getters step v, w, x, A, B.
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

    private EulerAngle toBukkit(Vector3f vector) {
        // The vector's a, b and c become EulerAngle x, y and z, the same order toNMS writes them.
        return new EulerAngle(vector.a(), vector.b(), vector.c());
    }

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

    @Override
    public FakeArmorStandEntity setBasePlate(boolean flag) {
        // The entity's flag is the negation of "has base plate", so setBasePlate(true) passes
        // false.
        getNmsEntity().b(!flag); //Yes. Inverted.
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
        // This negates the same entity flag, so setBasePlate(false) makes hasBasePlate() return
        // false.
        return !getNmsEntity().p(); //Yes. Inverted.
    }

    @Override
    public boolean hasMarker() {
        return getNmsEntity().s();
    }

    @Override
    public EntityArmorStand getNmsEntity() {
        // The cast depends on the field holding the EntityArmorStand given to the constructor; any
        // other entity there would throw ClassCastException.
        return (EntityArmorStand) nmsEntity;
    }
}
