/*
 * Adapts a server-internal living entity to FakeLivingEntity, adding head rotation, attribute
 * lookup, an AI toggle and an attributes packet on top of FakeEntityImpl. For an attribute
 * request, the interface's AttributeType is translated to the Bukkit attribute enum, read from the
 * Bukkit view of the wrapped entity and wrapped in AttributeImpl. Position updates reuse the
 * location's yaw for the head.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntityAttributesPacket;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeLivingEntityImpl extends FakeEntityImpl implements FakeLivingEntity {

    /**
     * The entity type is passed in rather than fixed, so one class serves every living kind.
     */
    public FakeLivingEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityLiving entity) {
        super(plugin, type, entity);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // The base class moves the entity first, and then the head yaw is set to the same yaw so
        // the head follows the body direction.
        super.setPositionAndRotation(location);
        this.setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        getNmsEntity().r(yaw);
        // Head rotation counts as a position change, so this setter raises positionChanged rather
        // than metadataChanged.
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        org.bukkit.attribute.Attribute bukkitAttribute = getBukkitAttribute(type);
        AttributeInstance instance = null;
        // Unmapped types, or entities lacking the attribute, leave instance null, and an
        // AttributeImpl wrapping that null is still returned.
        if (bukkitAttribute != null) {
            instance = getBukkitEntity().getAttribute(bukkitAttribute);
        }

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
            // The interface's zombie-specific name maps to Bukkit's SPAWN_REINFORCEMENTS.
            case ZOMBIE_SPAWN_REINFORCEMENTS -> org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
            default -> null;
        };
    }

    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Only EntityInsentient subtypes are affected and receive the negated flag; for any other
        // living entity the call does nothing and raises no change flag.
        if (getNmsEntity() instanceof EntityInsentient) {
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
        // A new packet is built from this wrapper on each call, and nothing is cached here.
        return new WrappedEntityAttributesPacket(this);
    }
}
