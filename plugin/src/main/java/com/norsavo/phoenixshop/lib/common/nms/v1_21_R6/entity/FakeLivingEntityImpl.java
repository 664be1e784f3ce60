/*
 * Adapts a server-side living entity to FakeLivingEntity, adding head yaw, attribute lookup, AI
 * toggling and an attribute packet on top of FakeEntityImpl. setPositionAndRotation copies the
 * location's yaw into the head yaw. Attributes are found by mapping the plugin's AttributeType to
 * a Bukkit attribute and reading that attribute from the Bukkit view.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.attributes.AttributeImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedEntityAttributesPacket;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeLivingEntityImpl extends FakeEntityImpl implements FakeLivingEntity {
    public FakeLivingEntityImpl(JavaPlugin plugin, FakeEntityType type, net.minecraft.world.entity.EntityLiving nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        super.setPositionAndRotation(location);
        // This runs after the base placement, so a location with yaw 90 also sets the head yaw to
        // 90.
        setHeadYaw(location.getYaw());
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHeadYaw(float yaw) {
        getNmsEntity().r(yaw);
        // Head yaw is recorded as a position change rather than a metadata change.
        positionChanged = true;
        return this;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        org.bukkit.attribute.Attribute bukkitType = getBukkitAttribute(type);
        AttributeInstance instance = null;
        if (bukkitType != null) {
            instance = getBukkitEntity().getAttribute(bukkitType);
        }
        // The result is never null: an unmapped type, or a Bukkit attribute the entity lacks,
        // yields an AttributeImpl wrapping null.
        return new AttributeImpl(instance);
    }

    public org.bukkit.attribute.Attribute getBukkitAttribute(AttributeType type) {
        // Fourteen plugin types are mapped here. ZOMBIE_SPAWN_REINFORCEMENTS becomes
        // SPAWN_REINFORCEMENTS, and any other type yields null.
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
        // Only EntityInsentient instances are changed, and they receive the inverse of ai. For
        // other living entities the call only returns this.
        if (getNmsEntity() instanceof EntityInsentient entityInsentient) {
            entityInsentient.u(!ai);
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
        // A new packet wrapper is built from this entity on each call.
        return new WrappedEntityAttributesPacket(this);
    }
}
