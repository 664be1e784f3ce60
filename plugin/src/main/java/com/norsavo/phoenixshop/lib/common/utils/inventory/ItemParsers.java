package com.norsavo.phoenixshop.lib.common.utils.inventory;

import com.cryptomorin.xseries.XEnchantment;
import com.cryptomorin.xseries.XItemFlag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.potion.PotionEffect;

/**
 * ItemStackUtil's parsers with the server's own types: lists and maps come back empty rather
 * than null, and entries the running server does not know are left out.
 */
public class ItemParsers {

    public static NamespacedKey key(String text) {
        return ItemStackUtil.parseNamespacedKey(text);
    }

    public static List<ItemFlag> flags(List<String> names) {
        List<ItemFlag> flags = new ArrayList<>();
        List<XItemFlag> parsed = ItemStackUtil.parseFlags(names);
        if (parsed != null) {
            for (XItemFlag flag : parsed) {
                ItemFlag bukkit = flag.get();
                if (bukkit != null) flags.add(bukkit);
            }
        }
        return flags;
    }

    public static Map<Enchantment, Integer> enchants(List<String> entries) {
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        Map<XEnchantment, Integer> parsed = ItemStackUtil.parseEnchants(entries);
        if (parsed != null) {
            for (Map.Entry<XEnchantment, Integer> entry : parsed.entrySet()) {
                Enchantment bukkit = entry.getKey().get();
                if (bukkit != null) enchants.put(bukkit, entry.getValue());
            }
        }
        return enchants;
    }

    /**
     * Null when the name is not a trim material.
     */
    public static ArmorTrimMaterial trimMaterial(String name) {
        return ItemStackUtil.parseTrimMaterial(name);
    }

    /**
     * Null when the name is not a trim pattern.
     */
    public static ArmorTrimPattern trimPattern(String name) {
        return ItemStackUtil.parseTrimPattern(name);
    }

    public static List<PotionEffect> potionEffects(List<String> entries) {
        List<PotionEffect> effects = ItemStackUtil.parsePotionEffects(entries);
        return effects == null ? Collections.emptyList() : effects;
    }

    /**
     * "r, g, b" as a colour; null when the text is not one.
     */
    public static Color color(String rgb) {
        return ItemStackUtil.parseRgb(rgb);
    }
}
