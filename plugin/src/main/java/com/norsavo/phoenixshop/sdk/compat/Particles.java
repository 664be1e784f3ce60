package com.norsavo.phoenixshop.sdk.compat;

import java.util.Map;
import java.util.Optional;

import org.bukkit.Particle;

/**
 * Version-proof access to {@link Particle}, so an old particle name in a config still
 * resolves on a newer server — {@code CRIT_MAGIC}, {@code ITEM_CRACK},
 * {@code EXPLOSION_NORMAL} and the other constants renamed since. Not found is
 * {@code null}.
 */
public final class Particles {

    /** Renamed particles; lists newest first. */
    private static final Map<String, String[]> RENAMED = Names.groups(new String[][]{
            {"HAPPY_VILLAGER", "VILLAGER_HAPPY"},
            {"ANGRY_VILLAGER", "VILLAGER_ANGRY"},
            {"DUST", "REDSTONE"},
            {"POOF", "EXPLOSION_NORMAL"},
            {"EXPLOSION", "EXPLOSION_LARGE"},
            {"EXPLOSION_EMITTER", "EXPLOSION_HUGE"},
            {"FIREWORK", "FIREWORKS_SPARK"},
            {"BUBBLE", "WATER_BUBBLE"},
            {"SPLASH", "WATER_SPLASH"},
            {"FISHING", "WATER_WAKE"},
            {"UNDERWATER", "SUSPENDED"},
            {"CRIT", "CRIT"},
            {"ENCHANTED_HIT", "CRIT_MAGIC"},
            {"SMOKE", "SMOKE_NORMAL"},
            {"LARGE_SMOKE", "SMOKE_LARGE"},
            {"EFFECT", "SPELL"},
            {"INSTANT_EFFECT", "SPELL_INSTANT"},
            {"ENTITY_EFFECT", "SPELL_MOB"},
            {"WITCH", "SPELL_WITCH"},
            {"DRIPPING_WATER", "DRIP_WATER"},
            {"DRIPPING_LAVA", "DRIP_LAVA"},
            {"MYCELIUM", "TOWN_AURA"},
            {"ENCHANT", "ENCHANTMENT_TABLE"},
            {"DUST_PLUME", "DUST_PLUME"},
            {"ITEM", "ITEM_CRACK"},
            {"BLOCK", "BLOCK_CRACK", "BLOCK_DUST"},
            {"RAIN", "WATER_DROP"},
            {"ITEM_SNOWBALL", "SNOWBALL"},
            {"ITEM_SLIME", "SLIME"},
            {"TOTEM_OF_UNDYING", "TOTEM"},
            {"ELDER_GUARDIAN", "MOB_APPEARANCE"},
    });

    private Particles() {
    }

    /**
     * Finds a particle by name, folding old names into the current one.
     *
     * @param input a particle name
     * @return the particle, or empty if not found
     */
    public static Optional<Particle> match(String input) {
        return Optional.ofNullable(of(input));
    }

    /**
     * Finds a particle by name, or {@code null} if not found.
     *
     * @param input a particle name
     */
    public static Particle of(String input) {
        String name = Names.constant(input);
        if (name == null) {
            return null;
        }
        // The exact constant is tried first, so a name valid on this server is never swapped for a
        // group member.
        Particle direct = byName(name);
        if (direct != null) {
            return direct;
        }
        // Members are tried in list order, newest first. An old name on a new server finds the new
        // constant, and a new name on an old server finds the old one.
        String[] group = RENAMED.get(name);
        if (group != null) {
            for (String other : group) {
                Particle renamed = byName(other);
                if (renamed != null) {
                    return renamed;
                }
            }
        }
        return null;
    }

    /**
     * Finds a particle by name, or returns {@code fallback} when not found.
     *
     * @param input    a particle name
     * @param fallback returned when not found
     */
    public static Particle orElse(String input, Particle fallback) {
        Particle particle = of(input);
        return particle == null ? fallback : particle;
    }

    private static Particle byName(String name) {
        try {
            // valueOf throws on unknown names, and this turns that into null. A null name cannot
            // reach here because of() returns early for null.
            return Particle.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
