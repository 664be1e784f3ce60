package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityAttributesPacket;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implementation of {@link FakeLivingEntity} that provides functionality for
 * managing living entities.
 * <p>This class extends {@link FakeEntityImpl} and includes methods for
 * interacting with the NMS (net.minecraft.server) and Bukkit representations
 * of living entities, such as setting head yaw, managing attributes, and
 * handling entity AI.</p>
 */
public class FakeLivingEntityImpl extends FakeEntityImpl implements FakeLivingEntity {

    /**
     * Constructs a new {@link FakeLivingEntityImpl}.
     *
     * @param plugin    The plugin that owns this entity
     * @param type      The type of the fake entity
     * @param nmsEntity The NMS representation of the living entity
     */
    public FakeLivingEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityLiving nmsEntity) {
        // Unlike the display wrappers, the type is chosen by the caller, because many living
        // entity kinds share this class.
        super(plugin, type, nmsEntity);
    }

    /**
     * Sets the position and rotation of the living entity, including its head yaw.
     *
     * @param location The {@link Location} to set
     * @return The current instance of {@link FakeEntityImpl}
     */
    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // The base position and rotation are applied first. The head yaw is then set to the same
        // yaw, so a location with yaw 90 turns both body and head to 90.
        super.setPositionAndRotation(location);
        this.setHeadYaw(location.getYaw());
        return this;
    }

    /**
     * Sets the head yaw of the living entity.
     *
     * @param yaw The yaw angle to set for the head
     * @return The current instance of {@link FakeLivingEntityImpl}
     */
    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        // This marks positionChanged, not metadataChanged, so head yaw travels with position
        // updates.
        this.getNmsEntity().o(yaw);
        this.positionChanged = true;
        return this;
    }

    /**
     * Retrieves the living entity's attribute instance for the specified attribute type.
     *
     * @param type The {@link AttributeType} to retrieve
     * @return The {@link Attribute} wrapping the Bukkit instance, which may be null if not found
     */
    @Override
    public Attribute getAttribute(AttributeType type) {
        // An AttributeType with no Bukkit match gives null here, and no lookup is made.
        org.bukkit.attribute.Attribute bukkitAttributeType = this.getBukkitAttribute(type);
        AttributeInstance attributeInstance = null;
        if (bukkitAttributeType != null) {
            // This can also be null when the entity does not carry the requested attribute.
            attributeInstance = this.getBukkitEntity().getAttribute(bukkitAttributeType);
        }
        // A wrapper is always returned, never null. For an unsupported or absent attribute it
        // wraps null, so callers must check through the wrapper.
        return new AttributeImpl(attributeInstance);
    }

    /**
     * Converts a custom {@link AttributeType} to the Bukkit equivalent.
     *
     * @param type The {@link AttributeType} to convert
     * @return The corresponding Bukkit {@link org.bukkit.attribute.Attribute}, or null if unsupported
     */
    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        // A null type throws NullPointerException in this switch. New AttributeType constants
        // return null until a case is added.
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

    /**
     * Sets whether the entity has AI or not.
     * <p>Only applies to entities that support AI; others are left unchanged.</p>
     *
     * @param ai {@link Boolean#TRUE} to enable AI, {@link Boolean#FALSE} to disable it
     * @return The current instance of {@link FakeLivingEntity}
     */
    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Entities that are not EntityInsentient are skipped silently. No change flag is set in
        // either case.
        if (this.getNmsEntity() instanceof EntityInsentient) {
            ((EntityInsentient) this.getNmsEntity()).u(!ai);
        }
        return this;
    }

    /**
     * Retrieves the {@link LivingEntity} representation of this entity.
     *
     * @return The Bukkit {@link LivingEntity}
     */
    @Override
    public LivingEntity getBukkitEntity() {
        // The cast holds because the constructor only accepts EntityLiving.
        return (LivingEntity) super.getBukkitEntity();
    }

    /**
     * Retrieves the NMS {@link EntityLiving} representation of this entity.
     *
     * @return The NMS representation of the living entity
     */
    @Override
    public EntityLiving getNmsEntity() {
        return (EntityLiving) this.nmsEntity;
    }

    /**
     * Builds a packet carrying this entity's attributes.
     *
     * @return The attributes packet
     */
    @Override
    public FakePacket prepareAttributesPacket() {
        // A new packet is built on each call from this entity's current state.
        return new WrappedEntityAttributesPacket(this);
    }
}
