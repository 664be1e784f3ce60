/*
 * Armor-stand form of a fake entity: fluent setters and matching getters for six limb poses, given
 * as Bukkit EulerAngle values, and for the small, arms, base plate and marker flags. Because it
 * extends FakeEquipableEntity, FakeEntity.prepareBundlePacket adds an equipment packet when
 * showing it.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

public interface FakeArmorStandEntity extends FakeEquipableEntity {
    /**
     * Setters are declared to return FakeArmorStandEntity so calls can be chained.
     */
    FakeArmorStandEntity setHeadPose(org.bukkit.util.EulerAngle pose);
    FakeArmorStandEntity setBodyPose(org.bukkit.util.EulerAngle pose);
    FakeArmorStandEntity setLeftArmPose(org.bukkit.util.EulerAngle pose);
    FakeArmorStandEntity setRightArmPose(org.bukkit.util.EulerAngle pose);
    FakeArmorStandEntity setLeftLegPose(org.bukkit.util.EulerAngle pose);
    FakeArmorStandEntity setRightLegPose(org.bukkit.util.EulerAngle pose);

    org.bukkit.util.EulerAngle getHeadPose();
    org.bukkit.util.EulerAngle getBodyPose();
    org.bukkit.util.EulerAngle getLeftArmPose();
    org.bukkit.util.EulerAngle getRightArmPose();
    org.bukkit.util.EulerAngle getLeftLegPose();
    org.bukkit.util.EulerAngle getRightLegPose();

    FakeArmorStandEntity setSmall(boolean small);
    FakeArmorStandEntity setArms(boolean arms);
    FakeArmorStandEntity setBasePlate(boolean basePlate);
    FakeArmorStandEntity setMarker(boolean marker);

    boolean isSmall();
    boolean hasArms();
    boolean hasBasePlate();
    boolean hasMarker();
}
