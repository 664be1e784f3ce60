/*
 * Wraps a living entity handle for the FakeLivingEntity interface, adding head rotation, attribute
 * lookup, an AI toggle and an attributes packet on top of FakeEntityImpl. Attribute reads go
 * through the Bukkit LivingEntity view, with getBukkitAttribute translating the plugin's
 * AttributeType first. Head yaw is written to the handle directly and sets positionChanged rather
 * than metadataChanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntityAttributesPacket;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeLivingEntityImpl extends FakeEntityImpl implements FakeLivingEntity {

    public FakeLivingEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityLiving nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // The base update runs first, then head yaw is set from the same location, so a location
        // with yaw 90 also leaves head yaw at 90.
        super.setPositionAndRotation(location);
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        // Set the head
        getNmsEntity().q(yaw);

        // Head yaw counts as position data here, so it sets positionChanged, not metadataChanged.
        positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(type);
        // The result is never null: an AttributeType with no mapping, or an entity without that
        // attribute, leaves instance null and AttributeImpl wraps that null.
        AttributeInstance instance = null;
        if (bukkitType != null)
            instance = getBukkitEntity().getAttribute(bukkitType);

        return new AttributeImpl(instance);
    }

    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        return switch (type) {
            case MAX_HEALTH -> org.bukkit.attribute.Attribute.MAX_HEALTH;
            case FOLLOW_RANGE -> org.bukkit.attribute.Attribute.FOLLOW_RANGE;
            case KNOCKBACK_RESISTANCE -> org.bukkit.attribute.Attribute.KNOCKBACK_RESISTANCE;
            case MOVEMENT_SPEED -> org.bukkit.attribute.Attribute.MOVEMENT_SPEED;
            case FLYING_SPEED -> org.bukkit.attribute.Attribute.FLYING_SPEED;
            case ATTACK_DAMAGE -> org.bukkit.attribute.Attribute.ATTACK_DAMAGE;
            case ATTACK_KNOCKBACK -> org.bukkit.attribute.Attribute.ATTACK_KNOCKBACK;
            case ATTACK_SPEED -> org.bukkit.attribute.Attribute.ATTACK_SPEED;
            case ARMOR -> org.bukkit.attribute.Attribute.ARMOR;
            case ARMOR_TOUGHNESS -> org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS;
            case LUCK -> org.bukkit.attribute.Attribute.LUCK;
            case MAX_ABSORPTION -> org.bukkit.attribute.Attribute.MAX_ABSORPTION;
            case JUMP_STRENGTH -> org.bukkit.attribute.Attribute.JUMP_STRENGTH;
            // The plugin's zombie-specific name maps to Bukkit's SPAWN_REINFORCEMENTS.
            case ZOMBIE_SPAWN_REINFORCEMENTS -> org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
            // Any type not listed returns null, which getAttribute turns into an AttributeImpl
            // over null; a null type throws NullPointerException at the switch.
            default -> null;
        };
    }

    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Only EntityInsentient handles are changed; for any other living entity the call just
        // returns this. The flag is inverted before it is passed to u, so setAI(true) passes
        // false.
        if(getNmsEntity() instanceof EntityInsentient) {
            ((EntityInsentient) getNmsEntity()).u(!ai);
        }

        return this;
    }

    @Override
    public LivingEntity getBukkitEntity() {
        return (LivingEntity) super.getBukkitEntity();
    }

    @Override
    public EntityLiving getNmsEntity() {
        return (EntityLiving) nmsEntity;
    }

    @Override
    public FakePacket prepareAttributesPacket() {
        // A new packet is built from this entity on each call.
        return new WrappedEntityAttributesPacket(this);
    }
}
