/*
 * Adapts an NMS EntityLiving to FakeLivingEntity, adding head yaw, attribute lookup, an AI toggle
 * and an attributes packet on top of the base fake entity. Position updates also copy the
 * location's yaw to the head. Attribute requests first map the plugin's AttributeType to a Bukkit
 * attribute and then query the Bukkit view. The FakeEntityType comes from the caller, so this one
 * class serves any living entity type.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntityAttributesPacket;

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
        // The base update runs first. Then the location's yaw is also applied as head yaw, so the
        // head turns with the body. For example, a location with yaw 90 gives head yaw 90.
        super.setPositionAndRotation(location);
        this.setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        this.getNmsEntity().q(yaw);
        // Marks positionChanged, not metadataChanged, so head turns are tracked with position
        // changes.
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        // If a type has no Bukkit equivalent, or the entity lacks that attribute (Bukkit's
        // getAttribute returns null then), AttributeImpl is built around null. The method itself
        // never returns null.
        org.bukkit.attribute.Attribute bukkitType = this.getBukkitAttribute(type);
        AttributeInstance instance = null;
        if (bukkitType != null) {
            instance = this.getBukkitEntity().getAttribute(bukkitType);
        }
        return new AttributeImpl(instance);
    }

    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        // Maps one-to-one by meaning. ZOMBIE_SPAWN_REINFORCEMENTS is the one case whose Bukkit
        // name differs (SPAWN_REINFORCEMENTS). Unlisted types return null, and a null type throws
        // NullPointerException at the switch.
        switch (type) {
            case MAX_HEALTH: return org.bukkit.attribute.Attribute.MAX_HEALTH;
            case FOLLOW_RANGE: return org.bukkit.attribute.Attribute.FOLLOW_RANGE;
            case KNOCKBACK_RESISTANCE: return org.bukkit.attribute.Attribute.KNOCKBACK_RESISTANCE;
            case MOVEMENT_SPEED: return org.bukkit.attribute.Attribute.MOVEMENT_SPEED;
            case FLYING_SPEED: return org.bukkit.attribute.Attribute.FLYING_SPEED;
            case ATTACK_DAMAGE: return org.bukkit.attribute.Attribute.ATTACK_DAMAGE;
            case ATTACK_KNOCKBACK: return org.bukkit.attribute.Attribute.ATTACK_KNOCKBACK;
            case ATTACK_SPEED: return org.bukkit.attribute.Attribute.ATTACK_SPEED;
            case ARMOR: return org.bukkit.attribute.Attribute.ARMOR;
            case ARMOR_TOUGHNESS: return org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS;
            case LUCK: return org.bukkit.attribute.Attribute.LUCK;
            case MAX_ABSORPTION: return org.bukkit.attribute.Attribute.MAX_ABSORPTION;
            case JUMP_STRENGTH: return org.bukkit.attribute.Attribute.JUMP_STRENGTH;
            case ZOMBIE_SPAWN_REINFORCEMENTS: return org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
        }
        return null;
    }

    @Override
    public FakeLivingEntity setAI(boolean ai) {
        // Acts only on EntityInsentient instances and passes the inverted flag to u, so
        // setAI(true) passes false. Other living entities are left as they are, and the method
        // still returns this.
        if (this.getNmsEntity() instanceof EntityInsentient) {
            ((EntityInsentient) this.getNmsEntity()).u(!ai);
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
        // Builds a new packet from this entity on each call, so the packet is built from the
        // entity as it stands at that moment.
        return new WrappedEntityAttributesPacket(this);
    }
}
