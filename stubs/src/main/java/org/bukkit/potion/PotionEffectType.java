// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): every effect type (names from XSeries' XPotion) as static fields.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class PotionEffectType implements Keyed {

    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    private static final Map<Integer, PotionEffectType> BY_ID = new LinkedHashMap<>();

    public static final PotionEffectType ABSORPTION = register(1, "absorption", false);
    public static final PotionEffectType BAD_OMEN = register(2, "bad_omen", false);
    public static final PotionEffectType BLINDNESS = register(3, "blindness", false);
    public static final PotionEffectType CONDUIT_POWER = register(4, "conduit_power", false);
    public static final PotionEffectType DARKNESS = register(5, "darkness", false);
    public static final PotionEffectType DOLPHINS_GRACE = register(6, "dolphins_grace", false);
    public static final PotionEffectType FIRE_RESISTANCE = register(7, "fire_resistance", false);
    public static final PotionEffectType GLOWING = register(8, "glowing", false);
    public static final PotionEffectType HASTE = register(9, "haste", false);
    public static final PotionEffectType HEALTH_BOOST = register(10, "health_boost", false);
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register(11, "hero_of_the_village", false);
    public static final PotionEffectType HUNGER = register(12, "hunger", false);
    public static final PotionEffectType INFESTED = register(13, "infested", false);
    public static final PotionEffectType INSTANT_DAMAGE = register(14, "instant_damage", true);
    public static final PotionEffectType INSTANT_HEALTH = register(15, "instant_health", true);
    public static final PotionEffectType INVISIBILITY = register(16, "invisibility", false);
    public static final PotionEffectType JUMP_BOOST = register(17, "jump_boost", false);
    public static final PotionEffectType LEVITATION = register(18, "levitation", false);
    public static final PotionEffectType LUCK = register(19, "luck", false);
    public static final PotionEffectType MINING_FATIGUE = register(20, "mining_fatigue", false);
    public static final PotionEffectType NAUSEA = register(21, "nausea", false);
    public static final PotionEffectType NIGHT_VISION = register(22, "night_vision", false);
    public static final PotionEffectType OOZING = register(23, "oozing", false);
    public static final PotionEffectType POISON = register(24, "poison", false);
    public static final PotionEffectType RAID_OMEN = register(25, "raid_omen", false);
    public static final PotionEffectType REGENERATION = register(26, "regeneration", false);
    public static final PotionEffectType RESISTANCE = register(27, "resistance", false);
    public static final PotionEffectType SATURATION = register(28, "saturation", true);
    public static final PotionEffectType SLOWNESS = register(29, "slowness", false);
    public static final PotionEffectType SLOW_FALLING = register(30, "slow_falling", false);
    public static final PotionEffectType SPEED = register(31, "speed", false);
    public static final PotionEffectType STRENGTH = register(32, "strength", false);
    public static final PotionEffectType TRIAL_OMEN = register(33, "trial_omen", false);
    public static final PotionEffectType UNLUCK = register(34, "unluck", false);
    public static final PotionEffectType WATER_BREATHING = register(35, "water_breathing", false);
    public static final PotionEffectType WEAKNESS = register(36, "weakness", false);
    public static final PotionEffectType WEAVING = register(37, "weaving", false);
    public static final PotionEffectType WIND_CHARGED = register(38, "wind_charged", false);
    public static final PotionEffectType WITHER = register(39, "wither", false);
    public static final PotionEffectType BREATH_OF_THE_NAUTILUS = register(40, "breath_of_the_nautilus", false);

    private final int id;
    private final NamespacedKey key;
    private final boolean instant;

    protected PotionEffectType(int id, NamespacedKey key, boolean instant) {
        this.id = id;
        this.key = key;
        this.instant = instant;
    }

    private static PotionEffectType register(int id, String key, boolean instant) {
        PotionEffectType type = new PotionEffectType(id, NamespacedKey.minecraft(key), instant);
        BY_KEY.put(type.key, type);
        BY_ID.put(id, type);
        return type;
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Looks an effect type up by its field name (e.g. "SPEED"). */
    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_KEY.get(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    public static PotionEffectType getById(int id) {
        return BY_ID.get(id);
    }

    public static PotionEffectType[] values() {
        return BY_KEY.values().toArray(new PotionEffectType[0]);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    public boolean isInstant() {
        return instant;
    }

    public PotionEffect createEffect(int duration, int amplifier) {
        return new PotionEffect(this, instant ? 1 : duration, amplifier);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + id + ", " + getName() + "]";
    }
}
