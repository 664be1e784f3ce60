package com.norsavo.phoenixshop.sdk.compat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;

/** Shared name handling for the version-proof lookups in this package. */
final class Names {

    /** The most old names remembered for warnings. */
    static final int MAX_WARNED = 512;

    /** Old names already warned about, so each is reported only once. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private Names() {
    }

    /**
     * Turns a user-typed name into the {@code UPPER_SNAKE} form Bukkit constants use.
     *
     * <p>Accepts spaces, dashes, dots and lowercase, and a redundant {@code minecraft:} prefix.
     */
    static String constant(String input) {
        if (input == null) {
            return null;
        }
        String value = input.trim();
        // The prefix is stripped after the trim but before the empty check. That way "minecraft:"
        // alone counts as empty.
        if (value.regionMatches(true, 0, "minecraft:", 0, 10)) {
            value = value.substring(10);
        }
        if (value.isEmpty()) {
            return null;
        }
        return value.toUpperCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_')
                .replace('.', '_');
    }

    /**
     * Parses a namespaced key. A bare name is assumed to be in the {@code minecraft}
     * namespace.
     */
    static NamespacedKey key(String input) {
        if (input == null) {
            return null;
        }
        // Keys are lowercased because NamespacedKey accepts only lowercase. A malformed key gives
        // null instead of throwing.
        String value = input.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (value.isEmpty()) {
            return null;
        }
        try {
            return value.indexOf(':') >= 0 ? NamespacedKey.fromString(value) : NamespacedKey.minecraft(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Converts a key to the old {@code UPPER_SNAKE} constant form. */
    static String constantOf(NamespacedKey key) {
        // Only the key part is used and the namespace is dropped. For example,
        // "minecraft:block/foo.bar" becomes "BLOCK_FOO_BAR".
        return key.getKey().toUpperCase(Locale.ROOT).replace('.', '_').replace('/', '_');
    }

    /**
     * Builds a name-to-group table from rename groups. Every name in a group maps to
     * the whole group, so any of its names still resolves.
     */
    static Map<String, String[]> groups(String[][] groups) {
        Map<String, String[]> byName = new HashMap<>();
        for (String[] group : groups) {
            for (String name : group) {
                byName.put(name, group);
            }
        }
        return byName;
    }

    /** The number of old names warned about. */
    static int warnedSize() {
        return WARNED.size();
    }

    /** The logger to report through; a plain one when no server is running. */
    static Logger logger() {
        // Falls back to a plain JUL logger when no server is running, for example in tests.
        return Bukkit.getServer() == null
                ? Logger.getLogger("Phoenix")
                : Bukkit.getLogger();
    }

    /** Warns once that an old name still resolved, with the name to use now. */
    static void warnOldName(String kind, String given, String modern) {
        // Once 512 names are stored, new ones are never warned about, which keeps memory bounded.
        // The size check and the add are separate steps, so concurrent callers can slightly exceed
        // the cap.
        if (WARNED.size() >= MAX_WARNED || !WARNED.add(kind + ':' + given)) {
            return;
        }
        logger().warning("[Phoenix] " + kind + " \"" + given + "\" is an old name, use \"" + modern + "\" instead.");
    }
}
