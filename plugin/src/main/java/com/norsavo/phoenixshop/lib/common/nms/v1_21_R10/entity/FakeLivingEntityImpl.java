/*
 * Adapts a living NMS entity to FakeLivingEntity, adding head yaw, attribute lookup, an AI toggle
 * and an attributes packet on top of the base fake entity. Positioning runs through the base class
 * and then copies the yaw into head yaw, which raises the inherited positionChanged flag.
 * Attribute lookups translate the plugin's AttributeType into Bukkit's Attribute and wrap whatever
 * instance Bukkit returns in an AttributeImpl.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedEntityAttributesPacket;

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
        // After the base positioning, the location's yaw is also passed to setHeadYaw, so callers
        // need no separate head-yaw call.
        super.setPositionAndRotation(location);
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        getNmsEntity().r(yaw);
        // Head yaw counts as a position change, not a metadata change, so it raises
        // positionChanged.
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType attributeType) {
        org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(attributeType);

        // Stays null for types with no Bukkit mapping. AttributeImpl is built either way, so
        // callers always get an object even when no Bukkit instance backs it.
        AttributeInstance attributeInstance = null;
        if (bukkitType != null)
            attributeInstance = getBukkitEntity().getAttribute(bukkitType);

        return new AttributeImpl(attributeInstance);
    }

    /**
     * Maps by explicit case, and ZOMBIE_SPAWN_REINFORCEMENTS is the only entry whose Bukkit name
     * differs (SPAWN_REINFORCEMENTS). Unlisted types give null, and a null argument throws
     * NullPointerException at the switch.
     */
    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType attributeType) {
        switch (attributeType) {
            case MAX_HEALTH:
                return org.bukkit.attribute.Attribute.MAX_HEALTH;
            case FOLLOW_RANGE:
                return org.bukkit.attribute.Attribute.FOLLOW_RANGE;
            case KNOCKBACK_RESISTANCE:
                return org.bukkit.attribute.Attribute.KNOCKBACK_RESISTANCE;
            case MOVEMENT_SPEED:
                return org.bukkit.attribute.Attribute.MOVEMENT_SPEED;
            case FLYING_SPEED:
                return org.bukkit.attribute.Attribute.FLYING_SPEED;
            case ATTACK_DAMAGE:
                return org.bukkit.attribute.Attribute.ATTACK_DAMAGE;
            case ATTACK_KNOCKBACK:
                return org.bukkit.attribute.Attribute.ATTACK_KNOCKBACK;
            case ATTACK_SPEED:
                return org.bukkit.attribute.Attribute.ATTACK_SPEED;
            case ARMOR:
                return org.bukkit.attribute.Attribute.ARMOR;
            case ARMOR_TOUGHNESS:
                return org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS;
            case LUCK:
                return org.bukkit.attribute.Attribute.LUCK;
            case MAX_ABSORPTION:
                return org.bukkit.attribute.Attribute.MAX_ABSORPTION;
            case JUMP_STRENGTH:
                return org.bukkit.attribute.Attribute.JUMP_STRENGTH;
            case ZOMBIE_SPAWN_REINFORCEMENTS:
                return org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
            default:
                return null;
        }
    }

    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Only EntityInsentient entities are affected, and they receive the inverted flag, so
        // setAI(false) passes true. For other living entities the call does nothing but return
        // this.
        if (getNmsEntity() instanceof EntityInsentient)
            ((EntityInsentient) getNmsEntity()).u(!ai);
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
        // Builds a new packet wrapper around this entity on each call.
        return new WrappedEntityAttributesPacket(this);
    }
}
