package com.norsavo.phoenixshop.sdk.compat;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

/**
 * Version-proof access to {@link Enchantment}: namespaced keys ({@code minecraft:unbreaking}),
 * bare keys, and the old Bukkit constant names ({@code DURABILITY}, {@code DAMAGE_ALL}, ...)
 * all resolve on the running server. Not found is {@code null}.
 */
public final class Enchants {

    /** Renamed enchantments; lists newest first. Lower-cased, each name is the key. */
    private static final Map<String, String[]> RENAMED = Names.groups(new String[][]{
            {"PROTECTION", "PROTECTION_ENVIRONMENTAL"},
            {"FIRE_PROTECTION", "PROTECTION_FIRE"},
            {"FEATHER_FALLING", "PROTECTION_FALL"},
            {"BLAST_PROTECTION", "PROTECTION_EXPLOSIONS"},
            {"PROJECTILE_PROTECTION", "PROTECTION_PROJECTILE"},
            {"RESPIRATION", "OXYGEN"},
            {"AQUA_AFFINITY", "WATER_WORKER"},
            {"SHARPNESS", "DAMAGE_ALL"},
            {"SMITE", "DAMAGE_UNDEAD"},
            {"BANE_OF_ARTHROPODS", "DAMAGE_ARTHROPODS"},
            {"LOOTING", "LOOT_BONUS_MOBS"},
            {"SWEEPING_EDGE", "SWEEPING"},
            {"EFFICIENCY", "DIG_SPEED"},
            {"UNBREAKING", "DURABILITY"},
            {"FORTUNE", "LOOT_BONUS_BLOCKS"},
            {"POWER", "ARROW_DAMAGE"},
            {"PUNCH", "ARROW_KNOCKBACK"},
            {"FLAME", "ARROW_FIRE"},
            {"INFINITY", "ARROW_INFINITE"},
            {"LUCK_OF_THE_SEA", "LUCK"},
    });

    private Enchants() {
    }

    /**
     * Finds an enchantment by key or name, folding old names into the current one.
     *
     * @param input a key or a name
     * @return the enchantment, or empty if not found
     */
    public static Optional<Enchantment> match(String input) {
        return Optional.ofNullable(of(input));
    }

    /**
     * Finds an enchantment by key or name, or {@code null} if not found.
     *
     * @param input a key or a name
     */
    public static Enchantment of(String input) {
        // The key as given is tried first, so a name valid on this server, or one in another
        // namespace, is never swapped for a group member.
        NamespacedKey key = Names.key(input);
        Enchantment direct = key == null ? null : Registry.ENCHANTMENT.get(key);
        if (direct != null) {
            return direct;
        }
        String[] group = RENAMED.get(Names.constant(input));
        if (group != null) {
            for (String other : group) {
                Enchantment renamed = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(other.toLowerCase(Locale.ROOT)));
                if (renamed != null) {
                    return renamed;
                }
            }
        }
        return null;
    }
}
