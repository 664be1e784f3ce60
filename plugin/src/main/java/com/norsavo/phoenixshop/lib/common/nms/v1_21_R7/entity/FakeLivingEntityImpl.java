/*
 * Wraps a living NMS EntityLiving as a FakeLivingEntity, adding head yaw, attribute access and an
 * AI toggle on top of FakeEntityImpl. Position updates also push the location's yaw to the head,
 * and head changes set positionChanged rather than metadataChanged. Attribute lookups translate
 * the plugin's AttributeType into a Bukkit attribute and wrap the resulting Bukkit instance in
 * AttributeImpl. prepareAttributesPacket builds a WrappedEntityAttributesPacket from this wrapper.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntityAttributesPacket;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeLivingEntityImpl extends FakeEntityImpl implements FakeLivingEntity {
    public FakeLivingEntityImpl(JavaPlugin plugin, final FakeEntityType type, final EntityLiving nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(final Location location) {
        // The superclass applies the position and rotation first, and the head yaw is then set
        // from the same location, so both carry one yaw.
        super.setPositionAndRotation(location);
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(final float yaw) {
        // Hands the yaw to the NMS entity's r() and sets positionChanged instead of
        // metadataChanged.
        getNmsEntity().r(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(final AttributeType type) {
        // An AttributeType with no Bukkit counterpart gives null here, and the Bukkit lookup may
        // also give null. AttributeImpl is still constructed, so callers never receive a null
        // wrapper.
        final org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(type);
        AttributeInstance instance = null;

        if (bukkitType != null) {
            instance = getBukkitEntity().getAttribute(bukkitType);
        }

        return new AttributeImpl(instance);
    }

    public org.bukkit.attribute.Attribute getBukkitAttribute(final AttributeType type) {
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
            // The plugin's ZOMBIE_SPAWN_REINFORCEMENTS maps to Bukkit's SPAWN_REINFORCEMENTS, and
            // any type not listed falls to the default and yields null.
            case ZOMBIE_SPAWN_REINFORCEMENTS -> org.bukkit.attribute.Attribute.SPAWN_REINFORCEMENTS;
            default -> null;
        };
    }

    @Override
    public FakeLivingEntity setAI(final boolean ai) {
        // Only EntityInsentient instances are changed, and they receive the inverted flag through
        // u(). For other living entities the call does nothing and still returns this.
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
        return (EntityLiving) nmsEntity;
    }

    @Override
    public FakePacket prepareAttributesPacket() {
        return new WrappedEntityAttributesPacket(this);
    }
}
