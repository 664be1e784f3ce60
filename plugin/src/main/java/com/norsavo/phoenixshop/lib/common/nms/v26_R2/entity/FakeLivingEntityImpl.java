/*
 * Adds living-entity behaviour on top of FakeEntityImpl: head yaw, attribute lookup, an AI toggle
 * and an attributes packet. Position updates keep the head yaw equal to the location's yaw. Plugin
 * attribute types are translated to Bukkit attributes, and whatever Bukkit instance is found is
 * wrapped in an AttributeImpl. The attributes packet is built from this wrapper by
 * WrappedEntityAttributesPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityAttributesPacket;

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
        // The base class sets position and body rotation first. The head is then turned to the
        // same yaw, otherwise it would keep facing its old direction.
        super.setPositionAndRotation(location);
        this.setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float v) {
        getNmsEntity().setYHeadRot(v);
        // Head yaw raises positionChanged, not metadataChanged.
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(type);
        // A type with no Bukkit counterpart leaves instance null. An AttributeImpl is still
        // returned, wrapping null, so callers never get a null Attribute from this method.
        AttributeInstance instance = null;
        if (bukkitType != null)
            instance = getBukkitEntity().getAttribute(bukkitType);

        return new AttributeImpl(instance);
    }

    /**
     * Maps each listed plugin attribute type to its Bukkit counterpart;
     * ZOMBIE_SPAWN_REINFORCEMENTS maps to SPAWN_REINFORCEMENTS. Any type not listed yields null,
     * and getAttribute treats that as "no instance".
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
        // Only Mob entities carry an AI flag, so for other living entities the call does nothing.
        // The flag is stored inverted as noAi, and no change flag is raised.
        if (getNmsEntity() instanceof Mob)
            ((Mob) getNmsEntity()).setNoAi(!ai);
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
