/*
 * Turns configured material names into ComplexMaterial values: built-in materials first, old names
 * through a rename table, and namespaced names that match nothing become a BARRIER carrying the
 * raw name as its hook material. name reverses this for display or storage, and isHooked and
 * isCustom tell those hook-backed values apart from server ones.
 */
package com.norsavo.phoenixshop.util;

import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public final class Materials {

    /**
     * Maps old names to current ones and is consulted only after a direct lookup fails.
     */
    private static final Map<String, String> RENAMED = new HashMap<>();

    static {
        RENAMED.put("SCUTE", "TURTLE_SCUTE");
        RENAMED.put("DISC_FRAGMENT", "DISC_FRAGMENT_5");
    }

    private Materials() {
    }

    public static ComplexMaterial parse(String name) {
        if (name == null || name.isEmpty())
            return null;
        String raw = name.trim().replace(' ', '_');
        // A minecraft: prefix is stripped in any letter case, so "Minecraft:Stone" is looked up as
        // "Stone".
        String plain = raw.toLowerCase(Locale.ENGLISH).startsWith(NamespacedKey.MINECRAFT + ":")
                ? raw.substring((NamespacedKey.MINECRAFT + ":").length())
                : raw;
        ComplexMaterial matched = vanilla(plain);
        if (matched != null)
            return matched;
        int separator = plain.indexOf(':');
        if (separator < 0)
            return null;
        // If the part before the colon is a built-in material, that material is returned and the
        // rest is dropped.
        ComplexMaterial head = vanilla(plain.substring(0, separator));
        if (head != null)
            return head;
        // E.g. "custom:ruby" matches nothing built-in, so it becomes a BARRIER with hook material
        // "custom:ruby".
        ComplexMaterial hooked = new ComplexMaterial(Material.BARRIER, null);
        hooked.setHookMaterial(raw);
        return hooked;
    }

    public static ComplexMaterial vanilla(String name) {
        Material matched = resolve(name);
        if (matched != null)
            return new ComplexMaterial(matched);
        if (name == null)
            return null;
        String plain = name.trim().toLowerCase(Locale.ENGLISH);
        // Names with a foreign namespace are never passed to ComplexMaterial.match.
        boolean namespaced = plain.indexOf(':') >= 0 && !plain.startsWith(NamespacedKey.MINECRAFT + ":");
        return namespaced ? null : ComplexMaterial.match(name);
    }

    public static Material resolve(String name) {
        if (name == null || name.trim().isEmpty())
            return null;
        String plain = name.trim().replace(' ', '_');
        if (plain.toLowerCase(Locale.ENGLISH).startsWith(NamespacedKey.MINECRAFT + ":"))
            plain = plain.substring((NamespacedKey.MINECRAFT + ":").length());
        Material found = find(plain);
        String renamed = RENAMED.get(plain.toUpperCase(Locale.ENGLISH));
        // E.g. "scute" is tried directly first, and "TURTLE_SCUTE" is looked up only if that finds
        // nothing.
        return found == null && renamed != null ? find(renamed) : found;
    }

    private static Material find(String plain) {
        Material matched = com.norsavo.phoenixshop.sdk.compat.Materials.match(plain).orElse(null);
        return matched != null ? matched : Material.matchMaterial(plain);
    }

    public static String name(ItemStack item) {
        return item.getType().name();
    }

    public static String name(ComplexMaterial material) {
        if (material.isServerMaterial()) {
            String key = material.getHookMaterial();
            // Keeps only the text after the first colon, uppercased: "minecraft:stone" gives
            // "STONE"; with no colon the whole key is uppercased.
            return key.substring(key.indexOf(':') + 1).toUpperCase(Locale.ENGLISH);
        }
        return material.getHookMaterial() != null ? material.getHookMaterial() : material.getMaterial().name();
    }

    public static boolean isHooked(String name) {
        ComplexMaterial parsed = parse(name);
        return parsed != null && isCustom(parsed);
    }

    public static boolean isCustom(ComplexMaterial material) {
        return material.getHookMaterial() != null && !material.isServerMaterial();
    }
}
