/*
 * Wraps a server-side living entity and adds four things: head yaw tracking on position updates,
 * attribute access by mapping the plugin's AttributeType onto the platform attribute, an AI toggle
 * for mob entities, and an attributes packet built from this wrapper. Subtypes such as the
 * mannequin extend it and narrow getNmsEntity further.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityAttributesPacket;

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
        // The superclass sets position and body rotation, and the head yaw is then set to the same
        // yaw. Without this step the head would keep its old heading while the body turns.
        super.setPositionAndRotation(location);
        this.setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        this.getNmsEntity().r(yaw);
        // Head yaw counts as part of the position, so it raises positionChanged rather than
        // metadataChanged.
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        // A type with no platform counterpart gives null here and is wrapped as an AttributeImpl
        // over null rather than failing. The platform's getAttribute can also return null when the
        // entity lacks that attribute.
        org.bukkit.attribute.Attribute bukkitType = this.getBukkitAttribute(type);
        AttributeInstance attribute = null;
        if (bukkitType != null) {
            attribute = this.getBukkitEntity().getAttribute(bukkitType);
        }
        return new AttributeImpl(attribute);
    }

    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        // The mapping is written by hand, one case per constant, because names differ in places:
        // ZOMBIE_SPAWN_REINFORCEMENTS becomes SPAWN_REINFORCEMENTS. A null type throws
        // NullPointerException from the switch.
        switch (type) {
            case MAX_HEALTH -> {
                return org.bukkit.attribute.Attribute.MAX_HEALTH;
            }
            case FOLLOW_RANGE -> {
                return org.bukkit.attribute.Attribute.FOLLOW_RANGE;
            }
            case KNOCKBACK_RESISTANCE -> {
                return org.bukkit.attribute.Attribute.KNOCKBACK_RESISTANCE;
            }
            case MOVEMENT_SPEED -> {
                return org.bukkit.attribute.Attribute.MOVEMENT_SPEED;
            }
            case FLYING_SPEED -> {
                return org.bukkit.attribute.Attribute.FLYING_SPEED;
            }
            case ATTACK_DAMAGE -> {
                return org.bukkit.attribute.Attribute.ATTACK_DAMAGE;
            }
            case ATTACK_KNOCKBACK -> {
                return org.bukkit.attribute.Attribute.ATTACK_KNOCKBACK;
            }
            case ATTACK_SPEED -> {
                return org.bukkit.attribute.Attribute.ATTACK_SPEED;
            }
            case ARMOR -> {
                return org.bukkit.attribute.Attribute.ARMOR;
            }
            case ARMOR_TOUGHNESS -> {
                return org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS;
            }
            case LUCK -> {
                return org.bukkit.attribute.Attribute.LUCK;
            }
            case MAX_ABSORPTION -> {
                return org.bukkit.attribute.Attribute.MAX_ABSORPTION;
            }
            case JUMP_STRENGTH -> {
                return org.bukkit.attribute.Attribute.JUMP_STRENGTH;
            }
            case ZOMBIE_SPAWN_REINFORCEMENTS -> {
                return org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
            }
        }
        // Any type without a case above ends here. A constant added to AttributeType therefore
        // returns null until a case is written for it.
        return null;
    }

    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Only EntityInsentient entities take the setting, and the value passed is the inverse of
        // ai. For other living entities nothing changes, but this is still returned.
        if (this.getNmsEntity() instanceof EntityInsentient) {
            ((EntityInsentient) this.getNmsEntity()).u(!ai);
        }
        return this;
    }

    @Override
    public LivingEntity getBukkitEntity() {
        // The cast holds because the constructor only accepts an EntityLiving.
        return (LivingEntity) super.getBukkitEntity();
    }

    @Override
    public EntityLiving getNmsEntity() {
        return (EntityLiving) this.nmsEntity;
    }

    @Override
    public FakePacket prepareAttributesPacket() {
        return new WrappedEntityAttributesPacket(this);
    }
}
