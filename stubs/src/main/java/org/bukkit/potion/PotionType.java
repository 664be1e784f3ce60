// Stand-in for the Bukkit API (org.bukkit.potion.PotionType): the brewable potion types and the effect each gives.
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum PotionType implements Keyed {
    WATER(null),
    MUNDANE(null),
    THICK(null),
    AWKWARD(null),
    NIGHT_VISION("NIGHT_VISION"),
    LONG_NIGHT_VISION("NIGHT_VISION"),
    INVISIBILITY("INVISIBILITY"),
    LONG_INVISIBILITY("INVISIBILITY"),
    LEAPING("JUMP_BOOST"),
    LONG_LEAPING("JUMP_BOOST"),
    STRONG_LEAPING("JUMP_BOOST"),
    FIRE_RESISTANCE("FIRE_RESISTANCE"),
    LONG_FIRE_RESISTANCE("FIRE_RESISTANCE"),
    SWIFTNESS("SPEED"),
    LONG_SWIFTNESS("SPEED"),
    STRONG_SWIFTNESS("SPEED"),
    SLOWNESS("SLOWNESS"),
    LONG_SLOWNESS("SLOWNESS"),
    STRONG_SLOWNESS("SLOWNESS"),
    WATER_BREATHING("WATER_BREATHING"),
    LONG_WATER_BREATHING("WATER_BREATHING"),
    HEALING("INSTANT_HEALTH"),
    STRONG_HEALING("INSTANT_HEALTH"),
    HARMING("INSTANT_DAMAGE"),
    STRONG_HARMING("INSTANT_DAMAGE"),
    POISON("POISON"),
    LONG_POISON("POISON"),
    STRONG_POISON("POISON"),
    REGENERATION("REGENERATION"),
    LONG_REGENERATION("REGENERATION"),
    STRONG_REGENERATION("REGENERATION"),
    STRENGTH("STRENGTH"),
    LONG_STRENGTH("STRENGTH"),
    STRONG_STRENGTH("STRENGTH"),
    WEAKNESS("WEAKNESS"),
    LONG_WEAKNESS("WEAKNESS"),
    LUCK("LUCK"),
    TURTLE_MASTER("SLOWNESS"),
    LONG_TURTLE_MASTER("SLOWNESS"),
    STRONG_TURTLE_MASTER("SLOWNESS"),
    SLOW_FALLING("SLOW_FALLING"),
    LONG_SLOW_FALLING("SLOW_FALLING"),
    WIND_CHARGED("WIND_CHARGED"),
    WEAVING("WEAVING"),
    OOZING("OOZING"),
    INFESTED("INFESTED");

    private final String effect;

    PotionType(String effect) {
        this.effect = effect;
    }

    public PotionEffectType getEffectType() {
        return effect == null ? null : PotionEffectType.getByName(effect);
    }

    public boolean isUpgradeable() {
        return valueOfOrNull("STRONG_" + name()) != null;
    }

    public boolean isExtendable() {
        return valueOfOrNull("LONG_" + name()) != null;
    }

    public static PotionType getByEffect(PotionEffectType effectType) {
        for (PotionType type : values()) {
            if (effectType != null && effectType.equals(type.getEffectType())) {
                return type;
            }
        }
        return WATER;
    }

    private static PotionType valueOfOrNull(String name) {
        for (PotionType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
