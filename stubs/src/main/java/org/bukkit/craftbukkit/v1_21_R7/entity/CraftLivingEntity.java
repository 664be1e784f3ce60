// Stand-in for the server's living entities (CraftBukkit's CraftLivingEntity): health, effects, attributes, equipment.
package org.bukkit.craftbukkit.v1_21_R7.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {

    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, Instance> attributes = new EnumMap<>(Attribute.class);
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private double health = 20;
    private boolean invisible;
    private boolean ai = true;
    private boolean collidable = true;
    private int arrowsInBody;

    protected CraftLivingEntity(CraftWorld world, Location location, EntityType type, UUID uniqueId) {
        super(world, location, type, uniqueId);
    }

    @Override
    public double getEyeHeight() {
        return 1.62;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    /** The first block that is not passable along the line of sight, up to the distance; null if none. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        Location at = eye.clone();
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            Block block = world.getBlockAt(at);
            if (!block.getType().isAir() && !block.isLiquid()) {
                return block;
            }
            at.add(step);
        }
        return null;
    }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override
            public ItemStack getItem(EquipmentSlot slot) {
                ItemStack item = equipment.get(slot);
                return item == null ? new ItemStack(Material.AIR) : item;
            }

            @Override
            public void setItem(EquipmentSlot slot, ItemStack item) {
                equipment.put(slot, item == null ? null : item.clone());
            }

            @Override
            public ItemStack getItemInMainHand() {
                return getItem(EquipmentSlot.HAND);
            }

            @Override
            public void setItemInMainHand(ItemStack item) {
                setItem(EquipmentSlot.HAND, item);
            }

            @Override
            public ItemStack getHelmet() {
                return getItem(EquipmentSlot.HEAD);
            }

            @Override
            public void setHelmet(ItemStack helmet) {
                setItem(EquipmentSlot.HEAD, helmet);
            }
        };
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean hasAI() {
        return ai;
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public int getArrowsInBody() {
        return arrowsInBody;
    }

    @Override
    public void setArrowsInBody(int count) {
        this.arrowsInBody = count;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + max);
        }
        this.health = health;
        if (health == 0) {
            dead = true;
        }
    }

    @Override
    public void damage(double amount) {
        if (!isInvulnerable()) {
            setHealth(Math.max(0, health - amount));
        }
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, key -> new Instance(key, defaultValue(key)));
    }

    private static double defaultValue(Attribute attribute) {
        switch (attribute) {
            case MAX_HEALTH:
                return 20;
            case MOVEMENT_SPEED:
                return 0.1;
            case ATTACK_DAMAGE:
                return 1;
            case ATTACK_SPEED:
                return 4;
            case FOLLOW_RANGE:
                return 32;
            case SCALE:
            case GRAVITY:
                return attribute == Attribute.SCALE ? 1 : 0.08;
            case JUMP_STRENGTH:
                return 0.42;
            case BLOCK_INTERACTION_RANGE:
                return 4.5;
            case ENTITY_INTERACTION_RANGE:
                return 3;
            default:
                return 0;
        }
    }

    /** An attribute's base value and modifiers; the value adds, then scales, then multiplies, as the server does. */
    static final class Instance implements AttributeInstance {
        private final Attribute attribute;
        private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
        private double base;

        Instance(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        @Override
        public Attribute getAttribute() {
            return attribute;
        }

        @Override
        public double getBaseValue() {
            return base;
        }

        @Override
        public void setBaseValue(double value) {
            this.base = value;
        }

        @Override
        public Collection<AttributeModifier> getModifiers() {
            return new ArrayList<>(modifiers.values());
        }

        @Override
        public void addModifier(AttributeModifier modifier) {
            if (modifiers.containsKey(modifier.getUniqueId())) {
                throw new IllegalArgumentException("Modifier is already applied on this attribute!");
            }
            modifiers.put(modifier.getUniqueId(), modifier);
        }

        @Override
        public void removeModifier(AttributeModifier modifier) {
            modifiers.remove(modifier.getUniqueId());
        }

        @Override
        public double getValue() {
            double value = base;
            for (AttributeModifier modifier : modifiers.values()) {
                if (modifier.getOperation() == AttributeModifier.Operation.ADD_NUMBER) {
                    value += modifier.getAmount();
                }
            }
            double scaled = value;
            for (AttributeModifier modifier : modifiers.values()) {
                if (modifier.getOperation() == AttributeModifier.Operation.ADD_SCALAR) {
                    scaled += value * modifier.getAmount();
                }
            }
            for (AttributeModifier modifier : modifiers.values()) {
                if (modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) {
                    scaled *= 1 + modifier.getAmount();
                }
            }
            return scaled;
        }
    }
}
