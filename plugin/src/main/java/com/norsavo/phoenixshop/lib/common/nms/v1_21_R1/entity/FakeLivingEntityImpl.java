/*
 * Extends the fake-entity base for living entities whose concrete FakeEntityType the caller
 * chooses, adding head yaw, attributes, an AI toggle and an attributes packet. Position updates
 * also apply head yaw from the same Location, and head-yaw changes raise positionChanged rather
 * than metadataChanged. Attributes are resolved by mapping the plugin's AttributeType to a Bukkit
 * Attribute and wrapping whatever instance the Bukkit entity returns for it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntityAttributesPacket;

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
        // The base update runs first, then the location's yaw is also applied as head yaw, so one
        // call sets both; the base method's return value is discarded and this is returned.
        super.setPositionAndRotation(location);
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        getNmsEntity().o(yaw);
        // Head yaw is treated as position state, so the position flag is raised, not the metadata
        // flag.
        this.positionChanged = true;
        return this;
    }

    /**
     * An unmapped type leaves the Bukkit instance null, and the Bukkit entity may also return null
     * for an attribute it lacks; in both cases an AttributeImpl is still returned, wrapping null.
     */
    @Override
    public Attribute getAttribute(AttributeType type) {
        org.bukkit.attribute.Attribute attribute = getBukkitAttribute(type);
        AttributeInstance bukkit = null;
        if (attribute != null) {
            bukkit = this.getBukkitEntity().getAttribute(attribute);
        }
        return new AttributeImpl(bukkit);
    }

    /**
     * Covers fourteen AttributeTypes, most mapping to Bukkit's GENERIC_ constant of the same root
     * name; any other type returns null, and a null type makes the switch throw
     * NullPointerException.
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
        // Only EntityInsentient instances are affected, receiving the negated flag; for other
        // living entities the call does nothing, and no change flag is raised in either case.
        if (getNmsEntity() instanceof EntityInsentient) {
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
        return (EntityLiving) super.nmsEntity;
    }

    @Override
    public FakePacket prepareAttributesPacket() {
        return new WrappedEntityAttributesPacket(this);
    }

}
