/*
 * Wraps a server-side living entity, adding head rotation, attribute lookup, an AI switch and an
 * attribute packet to the base fake entity. A position update chains into the head yaw so body and
 * head follow the same location, and setHeadYaw raises the inherited positionChanged flag. An
 * attribute is looked up by first mapping the plugin's attribute type to a Bukkit attribute, then
 * asking the Bukkit view for it and wrapping the result. The entity type is supplied by the
 * caller, so one class serves every living kind.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityAttributesPacket;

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
        // The base class applies position and rotation first; the head yaw is then taken from the
        // same location, so a location with yaw 90 turns both body and head to 90.
        super.setPositionAndRotation(location);
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        getNmsEntity().n(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        // The method always returns a wrapper: for a type with no Bukkit mapping, or an entity
        // lacking the attribute, AttributeImpl receives null instead of an instance.
        org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(type);
        AttributeInstance wrapped = null;
        if (bukkitType != null) {
            wrapped = getBukkitEntity().getAttribute(bukkitType);
        }
        return new AttributeImpl(wrapped);
    }

    /**
     * Each listed type maps to the Bukkit GENERIC_ attribute of the same name, except
     * ZOMBIE_SPAWN_REINFORCEMENTS, which has no prefix; any other type returns null, which
     * getAttribute passes on as a null instance.
     */
    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        switch (type) {
            case MAX_HEALTH:
                return org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH;
            case FOLLOW_RANGE:
                return org.bukkit.attribute.Attribute.GENERIC_FOLLOW_RANGE;
            case KNOCKBACK_RESISTANCE:
                return org.bukkit.attribute.Attribute.GENERIC_KNOCKBACK_RESISTANCE;
            case MOVEMENT_SPEED:
                return org.bukkit.attribute.Attribute.GENERIC_MOVEMENT_SPEED;
            case FLYING_SPEED:
                return org.bukkit.attribute.Attribute.GENERIC_FLYING_SPEED;
            case ATTACK_DAMAGE:
                return org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE;
            case ATTACK_KNOCKBACK:
                return org.bukkit.attribute.Attribute.GENERIC_ATTACK_KNOCKBACK;
            case ATTACK_SPEED:
                return org.bukkit.attribute.Attribute.GENERIC_ATTACK_SPEED;
            case ARMOR:
                return org.bukkit.attribute.Attribute.GENERIC_ARMOR;
            case ARMOR_TOUGHNESS:
                return org.bukkit.attribute.Attribute.GENERIC_ARMOR_TOUGHNESS;
            case LUCK:
                return org.bukkit.attribute.Attribute.GENERIC_LUCK;
            case MAX_ABSORPTION:
                return org.bukkit.attribute.Attribute.GENERIC_MAX_ABSORPTION;
            case JUMP_STRENGTH:
                return org.bukkit.attribute.Attribute.GENERIC_JUMP_STRENGTH;
            case ZOMBIE_SPAWN_REINFORCEMENTS:
                return org.bukkit.attribute.Attribute.ZOMBIE_SPAWN_REINFORCEMENTS;
            default:
                return null;
        }
    }

    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Only EntityInsentient entities are affected and other living entities ignore the call;
        // the boolean is negated, so setAI(true) passes false.
        if (getNmsEntity() instanceof EntityInsentient) {
            // sets the mob's no-AI flag
            ((EntityInsentient) getNmsEntity()).t(!ai);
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
        // A new packet wrapping this entity is built on each call.
        return new WrappedEntityAttributesPacket(this);
    }
}
