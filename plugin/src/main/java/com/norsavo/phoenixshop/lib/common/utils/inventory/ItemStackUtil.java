/*
 * Converts Bukkit item data to and from text for storage: whole item lists become one Base64
 * string, and colours, item flags, banner patterns, enchantments, potion effects and trim values
 * become short strings. Each writer (serializeItems or a toStrings method) has a parse method that
 * reads the same format back. Parse methods skip entries they cannot read, and several return null
 * rather than an empty collection when nothing usable remains. No state is shared beyond the
 * logger and the fixed hide-flag list.
 */
package com.norsavo.phoenixshop.lib.common.utils.inventory;

import com.google.common.collect.Lists;
import com.cryptomorin.xseries.XEnchantment;
import com.cryptomorin.xseries.XItemFlag;
import com.cryptomorin.xseries.XPotion;
import com.norsavo.phoenixshop.sdk.api.text.Text;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.NamespacedKey;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ItemStackUtil {
    private static final Logger LOGGER = Logger.getLogger(ItemStackUtil.class.getName());

    /**
     * Wrapped as unmodifiable, so add or remove calls throw UnsupportedOperationException; callers
     * wanting a variant must copy it first.
     */
    public static final List<XItemFlag> DEFAULT_HIDE_FLAGS = Collections.unmodifiableList(Arrays.asList(
            XItemFlag.HIDE_ENCHANTS,
            XItemFlag.HIDE_ATTRIBUTES,
            XItemFlag.HIDE_UNBREAKABLE,
            XItemFlag.HIDE_CAN_PLACE_ON,
            XItemFlag.HIDE_CAN_BREAK,
            XItemFlag.HIDE_DESTROYS,
            XItemFlag.HIDE_ARMOR_TRIM,
            XItemFlag.HIDE_PROVIDES_TRIM_MATERIAL,
            XItemFlag.HIDE_TRIM,
            XItemFlag.HIDE_POTION_CONTENTS,
            XItemFlag.HIDE_ATTRIBUTE_MODIFIERS,
            XItemFlag.HIDE_BUNDLE_CONTENTS,
            XItemFlag.HIDE_ADDITIONAL_TOOLTIP,
            XItemFlag.HIDE_DYE));

    /**
     * Falls back to a new empty list, so callers get a list instead of null when the item has no
     * meta or no lore.
     */
    public static List<String> extractLore(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasLore())
            return item.getItemMeta().getLore();
        return Lists.newArrayList();
    }

    /**
     * Reads lore through the RItemStack wrapper and turns each Text line into its plain-text form,
     * so unlike extractLore the result carries no formatting.
     */
    public static List<String> extractRawLore(ItemStack item) {
        return RItemStack.of(item).lore().stream()
                .map(Text::toPlainText)
                .collect(Collectors.toList());
    }

    /**
     * Reads the layout written by serializeItems: Base64, then an int count, then that many
     * objects. A null or blank input gives an empty list, and a Base64 or stream error is logged
     * and also gives an empty list.
     */
    public static List<ItemStack> deserializeItems(String data) {
        if (data == null || data.trim().isEmpty()) return Lists.newArrayList();

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {

            // Format: item count followed by that many serialized objects
            int size;
            // If no count can be read, an empty list is returned without logging, unlike the outer
            // catch.
            try {
                size = dataInput.readInt();
            } catch (Exception ignored) {
                return new ArrayList<>();
            }

            List<ItemStack> items = new ArrayList<>();
            // Objects that are not ItemStacks, including nulls, are dropped, so the result can be
            // shorter than the stored count. A negative count reads nothing.
            for (int i = 0; i < size; i++) {
                Object obj =dataInput.readObject();
                if (obj instanceof ItemStack)
                    items.add((ItemStack) obj);
            }

            return items;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error deserializing ItemStacks", e);
            return new ArrayList<>();
        }
    }

    /**
     * A null or empty list gives "", which deserializeItems maps back to an empty list. The count
     * is written first so the reader knows how many objects follow.
     */
    public static String serializeItems(List<ItemStack> items) {
        if (items == null || items.isEmpty()) return "";

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {

            dataOutput.writeInt(items.size());
            for (ItemStack item : items)
                dataOutput.writeObject(item);

            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error serializing ItemStacks", e);
            return "";
        }
    }

    /**
     * Writes decimal components separated by comma and space; red gives "255, 0, 0". A null colour
     * gives "".
     */
    public static String rgbToString(Color color) {
        if (color == null) return "";
        return color.getRed() + ", " + color.getGreen() + ", " + color.getBlue();
    }

    public static Color parseRgb(String string) {
        if (string == null || string.isEmpty()) return null;
        // Needs exactly three comma-separated parts. String.split drops trailing empty parts, so
        // "1,2," has two parts and gives null.
        String[] split = string.split(",");
        if (split.length != 3) return null;
        try {
            return Color.fromRGB(Integer.parseInt(split[0].trim()),
                    Integer.parseInt(split[1].trim()),
                    Integer.parseInt(split[2].trim()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Writes enum constant names, the form parseFlags reads back; a null list gives an empty list.
     */
    public static List<String> flagsToStrings(List<XItemFlag> flags) {
        if (flags == null) return new ArrayList<>();
        return flags.stream().map(Enum::name).collect(Collectors.toList());
    }

    public static List<XItemFlag> parseFlags(List<String> list) {
        if (list == null || list.isEmpty()) return null;
        List<XItemFlag> flags = new ArrayList<>();
        for (String string : list) {
            try {
                // Normalises so "hide enchants" matches HIDE_ENCHANTS. Unknown names are skipped
                // one by one and do not fail the whole list.
                flags.add(XItemFlag.valueOf(string.trim().toUpperCase().replace(" ", "_")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Null input, empty input or a list where no name matched all give null, not an empty
        // list.
        return flags.isEmpty() ? null : flags;
    }

    /**
     * Each pattern becomes "COLOR;TYPE", for example "RED;STRIPE_TOP".
     */
    public static List<String> bannerPatternsToStrings(List<org.bukkit.block.banner.Pattern> patterns) {
        if (patterns == null) return new ArrayList<>();
        return patterns.stream()
                .map(p -> p.getColor().name() + ";" + p.getPattern().name())
                .collect(Collectors.toList());
    }

    public static List<org.bukkit.block.banner.Pattern> parseBannerPatterns(List<String> list) {
        if (list == null || list.isEmpty()) return null;
        List<org.bukkit.block.banner.Pattern> patterns = new ArrayList<>();
        for (String string : list) {
            // The limit of 2 leaves any extra ';' in the type part, where valueOf then fails and
            // the entry is skipped. Entries with no ';' are skipped too.
            String[] parts = string.split(";", 2);
            if (parts.length != 2) continue;
            try {
                DyeColor color = DyeColor.valueOf(parts[0].trim().toUpperCase());
                PatternType type = PatternType.valueOf(parts[1].trim().toUpperCase());
                patterns.add(new org.bukkit.block.banner.Pattern(color, type));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return patterns.isEmpty() ? null : patterns;
    }

    /**
     * Each entry becomes "NAME:level", for example "SHARPNESS:5", in the map's iteration order.
     */
    public static List<String> enchantsToStrings(Map<XEnchantment, Integer> enchants) {
        if (enchants == null) return new ArrayList<>();
        return enchants.entrySet().stream()
                .map(entry -> entry.getKey().name() + ":" + entry.getValue())
                .collect(Collectors.toList());
    }

    public static Map<XEnchantment, Integer> parseEnchants(List<String> list) {
        if (list == null || list.isEmpty()) return null;
        Map<XEnchantment, Integer> enchants = new HashMap<>();
        for (String raw : list) {
            // A missing level defaults to 1, so "SHARPNESS" gives level 1. Unknown names and
            // non-numeric levels skip only that entry. A repeated enchantment keeps the level from
            // its last entry.
            String[] parts = raw.split(":", 2);
            try {
                XEnchantment enchantment = XEnchantment.of(parts[0].trim()).orElse(null);
                if (enchantment == null) continue;
                int level = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
                enchants.put(enchantment, level);
            } catch (NumberFormatException ignored) {
            }
        }
        return enchants.isEmpty() ? null : enchants;
    }

    /**
     * Each effect becomes "key;duration;amplifier", using the type key without its namespace; a
     * speed effect of 600 ticks at amplifier 1 gives "speed;600;1".
     */
    public static List<String> potionEffectsToStrings(List<PotionEffect> effects) {
        if (effects == null) return new ArrayList<>();
        return effects.stream()
                .map(effect -> effect.getType().getKey().getKey()
                        + ";" + effect.getDuration()
                        + ";" + effect.getAmplifier())
                .collect(Collectors.toList());
    }

    public static List<PotionEffect> parsePotionEffects(List<String> list) {
        if (list == null || list.isEmpty()) return null;
        List<PotionEffect> effects = new ArrayList<>();
        for (String string : list) {
            // Needs exactly three parts. The name is matched through XPotion, and entries with an
            // unknown name or non-numeric numbers are skipped.
            String[] parts = string.split(";", 3);
            if (parts.length != 3) continue;
            try {
                PotionEffectType type = XPotion.matchXPotion(parts[0].trim()).map(XPotion::get).orElse(null);
                if (type == null) continue;
                int duration = Integer.parseInt(parts[1].trim());
                int amplifier = Integer.parseInt(parts[2].trim());
                effects.add(new PotionEffect(type, duration, amplifier));
            } catch (NumberFormatException ignored) {
            }
        }
        return effects.isEmpty() ? null : effects;
    }

    public static NamespacedKey parseNamespacedKey(String string) {
        if (string == null || string.isEmpty()) return null;
        // Splits at the first colon only, so "ns:a:b" gives namespace "ns" and key "a:b". Text
        // with no colon goes into the minecraft namespace, for example "stone" becomes
        // minecraft:stone.
        String[] parts = string.split(":", 2);
        return parts.length == 2 ? new NamespacedKey(parts[0], parts[1]) : NamespacedKey.minecraft(string);
    }

    public static ArmorTrimMaterial parseTrimMaterial(String string) {
        if (string == null || string.isEmpty()) return null;
        try {
            // Matches the trimmed, upper-cased name, so "gold" and " GOLD " both find GOLD. An
            // unknown name gives null.
            return ArmorTrimMaterial.valueOf(string.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static ArmorTrimPattern parseTrimPattern(String string) {
        if (string == null || string.isEmpty()) return null;
        try {
            // Uses the same name matching as parseTrimMaterial, with null for null, empty or
            // unknown input.
            return ArmorTrimPattern.valueOf(string.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
