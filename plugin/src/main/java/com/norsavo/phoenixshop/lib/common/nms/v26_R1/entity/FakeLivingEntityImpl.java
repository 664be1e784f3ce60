package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntityAttributesPacket;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeLivingEntityImpl extends FakeEntityImpl implements FakeLivingEntity {

    public FakeLivingEntityImpl(JavaPlugin plugin, FakeEntityType type, LivingEntity nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    /**
     * Updates position, rotation and head direction of the fake entity.
     *
     * @param location Location
     */
    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        super.setPositionAndRotation(location);
        // Living entities also need to update their head direction.
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        getNmsEntity().setYHeadRot(yaw);
        // Head rotation travels with position updates, so this raises positionChanged rather than
        // metadataChanged.
        positionChanged = true;
        return this;
    }

    /**
     * Gets the specified attribute of the fake entity by its type.
     *
     * @param type The type of the attribute to retrieve.
     * @return The attribute wrapper; it wraps null if the type has no Bukkit counterpart or the entity lacks it.
     */
    @Override
    public Attribute getAttribute(AttributeType type) {
        org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(type);
        AttributeInstance instance = null;
        // Stays null when the type has no Bukkit mapping, so AttributeImpl must cope with a null
        // instance.
        if (bukkitType != null) instance = getBukkitEntity().getAttribute(bukkitType);
        return new AttributeImpl(instance);
    }

    /**
     * Maps the library's attribute types to Bukkit ones; any type not listed here yields null,
     * including ones added to AttributeType later.
     */
    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        switch (type) {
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
                // The library's ZOMBIE_SPAWN_REINFORCEMENTS corresponds to Bukkit's
                // SPAWN_REINFORCEMENTS.
                return org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
        }
        return null;
    }

    /**
     * Sets whether the fake entity has AI enabled.
     */
    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Only Mob instances have an AI flag; for other living entities this call does nothing.
        if (getNmsEntity() instanceof Mob)
            ((Mob)getNmsEntity()).setNoAi(!ai);
        return this;
    }

    /**
     * Gets the underlying Bukkit entity as a LivingEntity.
     *
     * @return The Bukkit LivingEntity instance.
     */
    @Override
    public org.bukkit.entity.LivingEntity getBukkitEntity() {
        return (org.bukkit.entity.LivingEntity) super.getBukkitEntity();
    }

    /**
     * Gets the underlying NMS entity as a LivingEntity.
     *
     * @return The NMS LivingEntity instance.
     */
    @Override
    public net.minecraft.world.entity.LivingEntity getNmsEntity() {
        return (net.minecraft.world.entity.LivingEntity) nmsEntity;
    }

    @Override
    public FakePacket prepareAttributesPacket() {
        // Attribute packets are built from this entity's current state by the wrapper.
        return new WrappedEntityAttributesPacket(this);
    }
}
