package com.norsavo.phoenixshop.util;

import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.RichTextConverter;

import java.lang.reflect.Method;
import java.util.function.IntSupplier;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Small runtime helpers for colored text and item names.
 */
public final class Text {

    // Looked up reflectively; these methods are absent on older server APIs.
    private static final Method HAS_ITEM_NAME = method("hasItemName");
    /**
     * A null here means the method is missing, and item names are then skipped.
     */
    private static final Method GET_ITEM_NAME = method("getItemName");

    /** Converted texts; holds nothing until {@link #limitCache} gives it a size. */
    private static volatile ParseCache colored = new ParseCache(() -> 0, RichTextConverter::toLegacyText);

    private Text() {
    }

    /**
     * Keeps up to {@code limit} converted texts, so a text colored again is not converted again.
     * The limit is read on every use, so a changed setting takes effect without a new cache.
     */
    public static void limitCache(IntSupplier limit) {
        colored = new ParseCache(limit, RichTextConverter::toLegacyText);
    }

    /**
     * Null becomes an empty string, never null.
     */
    public static String color(String value) {
        return value == null ? "" : colored.get(value);
    }

    public static String strip(String value) {
        // Colors are converted first so legacy codes produced from rich text are stripped too.
        return value == null ? "" : ChatColor.stripColor(color(value));
    }

    public static String itemName(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        // Order of preference: display name, then item name, then humanized material name; blank
        // item names count as absent.
        String named = meta == null ? null : namedItem(meta);
        return named != null ? named : StringUtil.humanize(stack.getType().name());
    }

    private static String namedItem(ItemMeta meta) {
        if (HAS_ITEM_NAME == null || GET_ITEM_NAME == null) {
            return null;
        }
        try {
            // A failed lookup or invocation of either method falls back to the material name
            // rather than failing the caller.
            if (!(Boolean) HAS_ITEM_NAME.invoke(meta)) {
                return null;
            }
            Object name = GET_ITEM_NAME.invoke(meta);
            return name == null || name.toString().isEmpty() ? null : name.toString();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    private static Method method(String name) {
        try {
            return ItemMeta.class.getMethod(name);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }
}
