package com.norsavo.phoenixshop.sdk.compat;

import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Version-proof sounds. A sound may be written as its key ({@code minecraft:entity.experience_orb.pickup}
 * or without the namespace), as a Bukkit constant ({@code ENTITY_EXPERIENCE_ORB_PICKUP}), or by
 * an old constant name ({@code ORB_PICKUP}); each resolves to the key of a sound this server
 * has, and sounds are played by that key, so renamed constants never matter.
 */
public final class Sounds {

    /** Renamed sounds; lists newest first. */
    private static final Map<String, String[]> RENAMED = Names.groups(new String[][]{
            {"ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP"},
            {"ENTITY_PLAYER_LEVELUP", "LEVEL_UP"},
            {"ENTITY_ITEM_PICKUP", "ITEM_PICKUP"},
            {"ENTITY_ITEM_BREAK", "ITEM_BREAK"},
            {"ENTITY_VILLAGER_NO", "VILLAGER_NO"},
            {"ENTITY_VILLAGER_YES", "VILLAGER_YES"},
            {"ENTITY_VILLAGER_TRADE", "ENTITY_VILLAGER_TRADING", "VILLAGER_HAGGLE"},
            {"ENTITY_ENDERMAN_TELEPORT", "ENTITY_ENDERMEN_TELEPORT", "ENDERMAN_TELEPORT"},
            {"ENTITY_ARROW_HIT_PLAYER", "SUCCESSFUL_HIT"},
            {"ENTITY_PLAYER_BURP", "BURP"},
            {"ENTITY_GENERIC_EXPLODE", "EXPLODE"},
            {"ENTITY_FIREWORK_ROCKET_LAUNCH", "ENTITY_FIREWORK_LAUNCH", "FIREWORK_LAUNCH"},
            {"UI_BUTTON_CLICK", "CLICK"},
            {"BLOCK_WOODEN_BUTTON_CLICK_ON", "BLOCK_WOOD_BUTTON_CLICK_ON", "WOOD_CLICK"},
            {"BLOCK_CHEST_OPEN", "CHEST_OPEN"},
            {"BLOCK_CHEST_CLOSE", "CHEST_CLOSE"},
            {"BLOCK_ANVIL_USE", "ANVIL_USE"},
            {"BLOCK_ANVIL_LAND", "ANVIL_LAND"},
            {"BLOCK_WOODEN_DOOR_OPEN", "DOOR_OPEN"},
            {"BLOCK_WOODEN_DOOR_CLOSE", "DOOR_CLOSE"},
            {"BLOCK_NOTE_BLOCK_HARP", "BLOCK_NOTE_HARP", "NOTE_PIANO"},
            {"BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_PLING", "NOTE_PLING"},
            {"BLOCK_NOTE_BLOCK_BASS", "BLOCK_NOTE_BASS", "NOTE_BASS"},
            {"BLOCK_NOTE_BLOCK_BASEDRUM", "BLOCK_NOTE_BASEDRUM", "NOTE_BASS_DRUM"},
            {"BLOCK_NOTE_BLOCK_SNARE", "BLOCK_NOTE_SNARE", "NOTE_SNARE_DRUM"},
            {"BLOCK_NOTE_BLOCK_HAT", "BLOCK_NOTE_HAT", "NOTE_STICKS"},
            {"BLOCK_NOTE_BLOCK_GUITAR", "BLOCK_NOTE_GUITAR", "NOTE_BASS_GUITAR"},
    });

    private Sounds() {
    }

    /**
     * Finds a sound this server has, by key or by constant name, old names included.
     *
     * @param input a sound key or constant name
     * @return the sound's key ({@code namespace:key}), or empty if not found
     */
    public static Optional<String> match(String input) {
        // The key as given is tried first; a constant name goes through the renames.
        NamespacedKey key = Names.key(input);
        if (key != null && Registry.SOUNDS.get(key) != null) {
            return Optional.of(key.toString());
        }
        String name = Names.constant(input);
        Sound direct = byName(name);
        if (direct != null) {
            return Optional.of(direct.getKey().toString());
        }
        String[] group = RENAMED.get(name);
        if (group != null) {
            for (String other : group) {
                Sound renamed = byName(other);
                if (renamed != null) {
                    return Optional.of(renamed.getKey().toString());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Whether this server has the sound of a record: a sound in any form {@link #match(String)}
     * accepts, optionally followed by its volume and pitch ({@code ENTITY_PLAYER_LEVELUP, 1, 1}).
     */
    public static boolean isRecord(String input) {
        return levels(input) != null && match(input.split(",")[0].trim()).isPresent();
    }

    /**
     * Plays a sound to the player at their own location; a sound this server lacks plays nothing.
     */
    public static void play(Player player, String sound, float volume, float pitch) {
        play(player, player.getLocation(), sound, volume, pitch);
    }

    /**
     * Plays a sound to the player at a location; a sound this server lacks plays nothing.
     */
    public static void play(Player player, Location location, String sound, float volume, float pitch) {
        match(sound).ifPresent(key -> player.playSound(location, key, volume, pitch));
    }

    /**
     * Plays the sound of a record to the player at their location, at the record's volume and
     * pitch (full volume and normal pitch when it gives none).
     *
     * @return {@code false}, playing nothing, when this server lacks the sound
     */
    public static boolean playRecord(Player player, String sound) {
        float[] levels = levels(sound);
        Optional<String> key = levels == null ? Optional.empty() : match(sound.split(",")[0].trim());
        key.ifPresent(found -> player.playSound(player.getLocation(), found, levels[0], levels[1]));
        return key.isPresent();
    }

    /**
     * The volume and pitch of a record, 1 each when it leaves them out; {@code null} when it has
     * more parts or one is not a number.
     */
    private static float[] levels(String record) {
        String[] parts = record.split(",");
        if (parts.length > 3) {
            return null;
        }
        try {
            return new float[]{parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 1,
                    parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 1};
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Sound byName(String name) {
        try {
            return name == null ? null : Sound.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
