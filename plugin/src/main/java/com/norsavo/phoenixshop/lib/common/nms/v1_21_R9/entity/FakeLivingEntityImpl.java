/*
 * Base wrapper for fake living entities, adding head yaw, attribute lookup, an AI toggle and an
 * attributes packet on top of FakeEntityImpl. A move through setPositionAndRotation also sends the
 * location's yaw to setHeadYaw, which raises positionChanged. Attribute requests translate the
 * plugin's AttributeType into Bukkit's Attribute and wrap the entity's AttributeInstance in an
 * AttributeImpl. prepareAttributesPacket hands this wrapper itself to
 * WrappedEntityAttributesPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityAttributesPacket;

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
        // The base class applies position and rotation first; the same location's yaw is then
        // passed to setHeadYaw.
        super.setPositionAndRotation(location);
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        // The yaw is passed to r() on the NMS entity, and the change is flagged as positionChanged
        // rather than metadataChanged.
        getNmsEntity().r(yaw);
        positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        // A type with no Bukkit counterpart yields null, and then the entity lookup is skipped.
        org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(type);
        AttributeInstance instance = null;
        if (bukkitType != null) {
            instance = getBukkitEntity().getAttribute(bukkitType);
        }
        // An AttributeImpl is returned even when instance is null, both for unmapped types and
        // when the Bukkit entity has no such attribute.
        return new AttributeImpl(instance);
    }

    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        // A null type throws NullPointerException at this switch; every listed constant maps by
        // the same name except ZOMBIE_SPAWN_REINFORCEMENTS, which maps to SPAWN_REINFORCEMENTS,
        // and any other constant reaches the null return.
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
                return org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
        }
        return null;
    }

    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Only an EntityInsentient receives the call, with the flag inverted (ai true passes false
        // to u()); for other living entities nothing happens, and no change flag is raised in
        // either case.
        if (getNmsEntity() instanceof EntityInsentient) {
            ((EntityInsentient) getNmsEntity()).u(!ai);
        }
        return this;
    }

    @Override
    public LivingEntity getBukkitEntity() {
        // The cast relies on the constructor's EntityLiving argument.
        return (LivingEntity) super.getBukkitEntity();
    }

    @Override
    public EntityLiving getNmsEntity() {
        return (EntityLiving) nmsEntity;
    }

    @Override
    public FakePacket prepareAttributesPacket() {
        return new WrappedEntityAttributesPacket(this);
    }
}
