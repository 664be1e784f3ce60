/*
 * Adds living-entity behaviour on top of the base fake entity: a head yaw that follows position
 * updates, attribute lookup translated from the plugin's attribute types to Bukkit ones, the no-AI
 * flag for mobs, and an attributes packet. Setters record what changed in the inherited
 * positionChanged flag, and getNmsEntity and getBukkitEntity narrow the inherited entity to its
 * living type.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntityAttributesPacket;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeLivingEntityImpl extends FakeEntityImpl implements FakeLivingEntity {

    public FakeLivingEntityImpl(JavaPlugin plugin, FakeEntityType type, LivingEntity nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // The base update runs first, then the head is turned to the same yaw, so the head faces
        // the way the body does after each move.
        super.setPositionAndRotation(location);
        this.setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        this.getNmsEntity().setYHeadRot(yaw);
        // Head rotation travels with position updates, so it sets positionChanged rather than
        // metadataChanged.
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        org.bukkit.attribute.Attribute bukkitType = this.getBukkitAttribute(type);
        AttributeInstance instance = null;
        // Types with no Bukkit mapping skip the lookup, and the result then wraps null, as it also
        // does when Bukkit finds no such attribute on the entity.
        if (bukkitType != null) {
            instance = this.getBukkitEntity().getAttribute(bukkitType);
        }
        return new AttributeImpl(instance);
    }

    /**
     * Maps each plugin attribute type to its Bukkit counterpart, with ZOMBIE_SPAWN_REINFORCEMENTS
     * becoming SPAWN_REINFORCEMENTS; any type not listed gives null.
     */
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
            case ZOMBIE_SPAWN_REINFORCEMENTS -> org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
            default -> null;
        };
    }

    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Only Mob subclasses carry the no-AI flag, so for other living entities the call does
        // nothing. The flag is stored inverted: ai=false sets noAi to true.
        if (this.getNmsEntity() instanceof Mob) {
            ((Mob) this.getNmsEntity()).setNoAi(!ai);
        }
        return this;
    }

    @Override
    public org.bukkit.entity.LivingEntity getBukkitEntity() {
        return (org.bukkit.entity.LivingEntity) super.getBukkitEntity();
    }

    @Override
    public LivingEntity getNmsEntity() {
        return (LivingEntity) nmsEntity;
    }

    @Override
    public FakePacket prepareAttributesPacket() {
        return new WrappedEntityAttributesPacket(this);
    }
}
