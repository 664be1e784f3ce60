/*
 * Adapts a living NMS entity to FakeLivingEntity, adding head yaw, attribute lookup, an AI switch
 * and an attribute packet on top of FakeEntityImpl. Positioning goes through the superclass and
 * then copies the location's yaw onto the head. Attributes are resolved by mapping the plugin's
 * AttributeType to a Bukkit attribute and wrapping the Bukkit instance in AttributeImpl.
 * prepareAttributesPacket hands this wrapper to WrappedEntityAttributesPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntityAttributesPacket;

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
        // The superclass runs first, then the location's yaw is applied to the head as well; a
        // location with yaw 90 leaves head yaw 90.
        super.setPositionAndRotation(location);
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        getNmsEntity().n(yaw);
        // Head turns raise positionChanged, not metadataChanged.
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(type);
        // A type with no Bukkit mapping still yields an AttributeImpl, built around a null
        // instance; the Bukkit lookup can also return null for an attribute the entity does not
        // have.
        AttributeInstance bukkitInstance = null;
        if (bukkitType != null) {
            bukkitInstance = getBukkitEntity().getAttribute(bukkitType);
        }
        return new AttributeImpl(bukkitInstance);
    }

    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        return switch (type) {
            case MAX_HEALTH -> org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH;
            case FOLLOW_RANGE -> org.bukkit.attribute.Attribute.GENERIC_FOLLOW_RANGE;
            case KNOCKBACK_RESISTANCE -> org.bukkit.attribute.Attribute.GENERIC_KNOCKBACK_RESISTANCE;
            case MOVEMENT_SPEED -> org.bukkit.attribute.Attribute.GENERIC_MOVEMENT_SPEED;
            case FLYING_SPEED -> org.bukkit.attribute.Attribute.GENERIC_FLYING_SPEED;
            case ATTACK_DAMAGE -> org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE;
            case ATTACK_KNOCKBACK -> org.bukkit.attribute.Attribute.GENERIC_ATTACK_KNOCKBACK;
            case ATTACK_SPEED -> org.bukkit.attribute.Attribute.GENERIC_ATTACK_SPEED;
            case ARMOR -> org.bukkit.attribute.Attribute.GENERIC_ARMOR;
            case ARMOR_TOUGHNESS -> org.bukkit.attribute.Attribute.GENERIC_ARMOR_TOUGHNESS;
            case LUCK -> org.bukkit.attribute.Attribute.GENERIC_LUCK;
            case MAX_ABSORPTION -> org.bukkit.attribute.Attribute.GENERIC_MAX_ABSORPTION;
            case JUMP_STRENGTH -> org.bukkit.attribute.Attribute.HORSE_JUMP_STRENGTH;
            case ZOMBIE_SPAWN_REINFORCEMENTS -> org.bukkit.attribute.Attribute.ZOMBIE_SPAWN_REINFORCEMENTS;
            // Plugin types not listed here map to null, which getAttribute treats as having no
            // instance.
            default -> null;
        };
    }

    @Override
    public FakeLivingEntity setAI(boolean enabled) {
        // Only EntityInsentient entities take the change, with t(...) given the negation of
        // enabled; other living entities are left as they were, and the call still returns this.
        if (this.getNmsEntity() instanceof EntityInsentient living) {
            living.t(!enabled);
        }
        return this;
    }

    @Override
    public LivingEntity getBukkitEntity() {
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
