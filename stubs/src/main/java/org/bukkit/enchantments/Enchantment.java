// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): every enchantment (names from XSeries' XEnchantment) as static fields.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public class Enchantment implements Keyed {

    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1, Target.HEAD);
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5, Target.WEAPON);
    public static final Enchantment BINDING_CURSE = register("binding_curse", 1, Target.WEARABLE);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", 4, Target.ARMOR);
    public static final Enchantment BREACH = register("breach", 4, Target.MACE);
    public static final Enchantment CHANNELING = register("channeling", 1, Target.TRIDENT);
    public static final Enchantment DENSITY = register("density", 5, Target.MACE);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3, Target.FEET);
    public static final Enchantment EFFICIENCY = register("efficiency", 5, Target.TOOL);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4, Target.FEET);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2, Target.SWORD);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4, Target.ARMOR);
    public static final Enchantment FLAME = register("flame", 1, Target.BOW);
    public static final Enchantment FORTUNE = register("fortune", 3, Target.TOOL);
    public static final Enchantment FROST_WALKER = register("frost_walker", 2, Target.FEET);
    public static final Enchantment IMPALING = register("impaling", 5, Target.TRIDENT);
    public static final Enchantment INFINITY = register("infinity", 1, Target.BOW);
    public static final Enchantment KNOCKBACK = register("knockback", 2, Target.SWORD);
    public static final Enchantment LOOTING = register("looting", 3, Target.SWORD);
    public static final Enchantment LOYALTY = register("loyalty", 3, Target.TRIDENT);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", 3, Target.FISHING_ROD);
    public static final Enchantment LURE = register("lure", 3, Target.FISHING_ROD);
    public static final Enchantment MENDING = register("mending", 1, Target.BREAKABLE);
    public static final Enchantment MULTISHOT = register("multishot", 1, Target.CROSSBOW);
    public static final Enchantment PIERCING = register("piercing", 4, Target.CROSSBOW);
    public static final Enchantment POWER = register("power", 5, Target.BOW);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4, Target.ARMOR);
    public static final Enchantment PROTECTION = register("protection", 4, Target.ARMOR);
    public static final Enchantment PUNCH = register("punch", 2, Target.BOW);
    public static final Enchantment QUICK_CHARGE = register("quick_charge", 3, Target.CROSSBOW);
    public static final Enchantment RESPIRATION = register("respiration", 3, Target.HEAD);
    public static final Enchantment RIPTIDE = register("riptide", 3, Target.TRIDENT);
    public static final Enchantment SHARPNESS = register("sharpness", 5, Target.WEAPON);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1, Target.TOOL);
    public static final Enchantment SMITE = register("smite", 5, Target.WEAPON);
    public static final Enchantment SOUL_SPEED = register("soul_speed", 3, Target.FEET);
    public static final Enchantment SWIFT_SNEAK = register("swift_sneak", 3, Target.LEGS);
    public static final Enchantment THORNS = register("thorns", 3, Target.ARMOR);
    public static final Enchantment UNBREAKING = register("unbreaking", 3, Target.BREAKABLE);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1, Target.VANISHABLE);
    public static final Enchantment WIND_BURST = register("wind_burst", 3, Target.MACE);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", 3, Target.SWORD);
    public static final Enchantment LUNGE = register("lunge", 3, Target.SPEAR);

    private static final Set<String> CONFLICT_GROUPS = Set.of(
            "protection,fire_protection,blast_protection,projectile_protection", "sharpness,smite,bane_of_arthropods,density,breach",
            "silk_touch,fortune", "infinity,mending", "riptide,loyalty,channeling", "multishot,piercing", "depth_strider,frost_walker");

    private final NamespacedKey key;
    private final int maxLevel;
    private final Target target;

    protected Enchantment(NamespacedKey key, int maxLevel, Target target) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.target = target;
    }

    /** An enchantment a plug-in adds; it goes on what its own canEnchantItem accepts. */
    protected Enchantment(NamespacedKey key, int maxLevel) {
        this(key, maxLevel, null);
    }

    /** Adds a plug-in's enchantment to the server, found by getByKey from then on. */
    public static void register(Enchantment enchantment) {
        BY_KEY.put(enchantment.key, enchantment);
    }

    private static Enchantment register(String key, int maxLevel, Target target) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key), maxLevel, target);
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Looks an enchantment up by its field name (e.g. "SHARPNESS"). */
    public static Enchantment getByName(String name) {
        return name == null ? null : BY_KEY.get(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getStartLevel() {
        return 1;
    }

    public boolean isCursed() {
        return key.getKey().endsWith("_curse");
    }

    public boolean isTreasure() {
        return isCursed() || this == MENDING || this == FROST_WALKER || this == SOUL_SPEED || this == SWIFT_SNEAK
                || this == WIND_BURST;
    }

    public boolean conflictsWith(Enchantment other) {
        if (other == this) {
            return false;
        }
        for (String group : CONFLICT_GROUPS) {
            java.util.List<String> members = java.util.Arrays.asList(group.split(","));
            if (members.contains(key.getKey()) && members.contains(other.key.getKey())) {
                return true;
            }
        }
        return false;
    }

    public boolean canEnchantItem(ItemStack item) {
        return item != null && (item.getType() == Material.BOOK || target.includes(item.getType()));
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }

    /** The kind of item an enchantment goes on, picked by the material's name. */
    enum Target {
        ARMOR, FEET, LEGS, HEAD, WEARABLE, WEAPON, SWORD, TOOL, BREAKABLE, VANISHABLE, BOW, FISHING_ROD, TRIDENT, CROSSBOW, MACE, SPEAR;

        boolean includes(Material material) {
            String name = material.name();
            switch (this) {
                case ARMOR:
                    return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                            || name.endsWith("_BOOTS");
                case FEET:
                    return name.endsWith("_BOOTS");
                case LEGS:
                    return name.endsWith("_LEGGINGS");
                case HEAD:
                    return name.endsWith("_HELMET");
                case WEARABLE:
                    return ARMOR.includes(material) || material == Material.ELYTRA || name.endsWith("_HEAD")
                            || material == Material.CARVED_PUMPKIN;
                case WEAPON:
                    return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_SPEAR") || material == Material.MACE;
                case SWORD:
                    return name.endsWith("_SWORD");
                case TOOL:
                    return name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE");
                case BREAKABLE:
                    return material.getMaxDurability() > 0;
                case VANISHABLE:
                    return material.getMaxDurability() > 0 || material == Material.COMPASS || name.endsWith("_HEAD")
                            || material == Material.CARVED_PUMPKIN;
                case BOW:
                    return material == Material.BOW;
                case FISHING_ROD:
                    return material == Material.FISHING_ROD;
                case TRIDENT:
                    return material == Material.TRIDENT;
                case CROSSBOW:
                    return material == Material.CROSSBOW;
                case MACE:
                    return material == Material.MACE;
                default:
                    return name.endsWith("_SPEAR");
            }
        }
    }
}
