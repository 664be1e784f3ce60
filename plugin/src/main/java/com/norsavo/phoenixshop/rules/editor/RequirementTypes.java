/*
 * Holds the fixed lists of type names, operators and platforms, and classifies a requirement by
 * its normalised type string. Each uses* predicate compares the trimmed, lower-cased type from the
 * private type() with one name, so a null or unknown type matches none of them. items() and shop()
 * copy a base list and drop region when WorldGuard is not enabled. summary() builds a list-tile
 * line from the field that matches the type, with "not " in front when the requirement is negated.
 */
package com.norsavo.phoenixshop.rules.editor;

import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;

/**
 * Requirement types the editor offers, and helpers to read a requirement by its type.
 */
public final class RequirementTypes {
    /**
     * These constants come from Arrays.asList, so they are fixed-size and callers must copy them
     * before removing entries.
     */
    public static final List<String> ALL = Arrays.asList(
            "permission", "compare", "world", "gamemode", "holding", "enchantment", "platform", "region", "world-time", "playtime");

    /** Types offered on shop rules. */
    public static final List<String> SHOP_TYPES = Arrays.asList(
            "permission", "compare", "world", "gamemode", "platform", "region", "world-time", "playtime");

    /** Comparison operators for the editable compare type. */
    public static final List<String> OPERATORS = Arrays.asList(
            ">", ">=", "==", "!=", "<", "<=", "equals", "equals ignorecase", "contains", "not contains");

    /** Platforms offered for the platform type. */
    public static final List<String> PLATFORMS = Arrays.asList("BEDROCK", "JAVA");

    private RequirementTypes() {
    }

    /**
     * The match ignores case and surrounding whitespace, so a type of " Permission " matches.
     */
    public static boolean usesPermission(Requirement req) {
        return type(req).equals("permission");
    }

    public static boolean usesComparison(Requirement req) {
        return type(req).equals("compare");
    }

    public static boolean usesWorld(Requirement req) {
        return type(req).equals("world");
    }

    public static boolean usesGamemode(Requirement req) {
        return type(req).equals("gamemode");
    }

    public static boolean usesMaterial(Requirement req) {
        return type(req).equals("holding");
    }

    public static boolean usesEnchantment(Requirement req) {
        return type(req).equals("enchantment");
    }

    public static boolean usesPlatform(Requirement req) {
        return type(req).equals("platform");
    }

    public static boolean usesRegion(Requirement req) {
        return type(req).equals("region");
    }

    public static boolean usesTime(Requirement req) {
        return type(req).equals("world-time");
    }

    public static boolean usesPlaytime(Requirement req) {
        return type(req).equals("playtime");
    }

    /** Whether WorldGuard is enabled, which gates the region type and its picker. */
    public static boolean hasWorldGuard() {
        // Checked on every call, so the result follows whether the plugin is enabled at that
        // moment.
        return Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
    }

    /** The offered types for a requirement on an item. */
    public static List<String> items() {
        return withoutMissing(ALL);
    }

    /** The offered types for a shop rule. */
    public static List<String> shop() {
        return withoutMissing(SHOP_TYPES);
    }

    /**
     * Copies first because removing from an Arrays.asList list throws
     * UnsupportedOperationException; the copy can also be changed freely by the caller.
     */
    private static List<String> withoutMissing(List<String> all) {
        List<String> types = new ArrayList<>(all);
        if (!hasWorldGuard()) {
            types.remove("region");
        }
        return types;
    }

    /** A one-line, human description of the requirement for its list tile. */
    public static String summary(Requirement req) {
        // For example, a negated world requirement for "nether" gives "not nether".
        return (req.isNegate() ? "not " : "") + detail(req);
    }

    /**
     * The checks run in a fixed order and the first match wins; a type that matches none gives an
     * empty detail.
     */
    private static String detail(Requirement req) {
        if (usesPermission(req)) {
            return req.getPermission();
        }
        if (usesComparison(req)) {
            // For example, input "level", operator ">=" and output "10" give "level >= 10".
            return req.getInput() + " " + req.getOperator() + " " + req.getOutput();
        }
        if (usesWorld(req)) {
            return req.getWorld();
        }
        if (usesGamemode(req)) {
            return req.getGamemode();
        }
        if (usesMaterial(req)) {
            return held(req);
        }
        if (usesEnchantment(req)) {
            return req.getEnchantment();
        }
        if (usesPlatform(req)) {
            return req.getPlatform();
        }
        if (usesRegion(req)) {
            return req.getRegion();
        }
        if (usesTime(req)) {
            return req.getTime();
        }
        if (usesPlaytime(req)) {
            return req.getPlaytime();
        }
        return "";
    }

    /** The material and the quoted, stripped name, whichever of them are set. */
    private static String held(Requirement req) {
        String material = req.getMaterial() == null ? "" : req.getMaterial();
        // For example, material DIAMOND with name "Gem" gives DIAMOND "Gem", and an empty material
        // with the same name gives just the quoted name.
        String name = Text.strip(req.getName());
        if (name.isEmpty()) {
            return material;
        }
        return (material.isEmpty() ? "" : material + " ") + "\"" + name + "\"";
    }

    /**
     * Null counts as an empty type, which no predicate matches; Locale.ENGLISH keeps the
     * lower-casing independent of the server's locale.
     */
    private static String type(Requirement req) {
        return req.getType() == null ? "" : req.getType().trim().toLowerCase(Locale.ENGLISH);
    }
}
