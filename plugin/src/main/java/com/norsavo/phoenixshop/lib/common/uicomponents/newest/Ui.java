/*
 * Static helpers for building inventory UI pieces: ComponentData factories that turn grid
 * coordinates into a raw slot, small-caps conversion for single strings and lists through
 * Strings.smallCaps, and left padding of inventory titles.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.utilities.Strings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Ui {

    /**
     * x and y are turned into one raw slot index by InventoryUtil.getPositionRaw before the data
     * is built.
     */
    public static ComponentData createData(int x, int y, Material material, Translatable name, Translatable lore) {
        return new ComponentData(InventoryUtil.getPositionRaw(x, y), material, name, lore);
    }

    /**
     * Carries no position, unlike the other overloads.
     */
    public static ComponentData createData(Material material, Translatable name, Translatable lore) {
        return new ComponentData(material, name, lore);
    }

    public static ComponentData createData(int x, int y, ItemStack item, Translatable name, Translatable lore) {
        return new ComponentData(InventoryUtil.getPositionRaw(x, y), item, name, lore);
    }

    /**
     * The builder is built once here, so later changes to it do not reach this data.
     */
    public static ComponentData createData(int x, int y, ItemBuilder item, Translatable name, Translatable lore) {
        return new ComponentData(InventoryUtil.getPositionRaw(x, y), item.build(), name, lore);
    }

    public static String smallCaps(String input) {
        return Strings.smallCaps(input);
    }

    /**
     * Returns a new list of the same size and order; the input list is left as it was.
     */
    public static List<String> smallCaps(List<String> input) {
        List<String> smallCaps = new ArrayList<>(input.size());

        for (String entry : input)
            smallCaps.add(Strings.smallCaps(entry));

        return smallCaps;
    }

    /**
     * Prefixes the title with 27 minus its visible length spaces, where the length is counted
     * after stripping color codes; "Shop" gets 23 spaces.
     */
    public static String centerTitle(String title) {
        StringBuilder after = new StringBuilder();
        int titleLength = 27;

        int toMove = titleLength - ChatColor.stripColor(title).length();

        // For titles with 27 or more visible characters toMove is zero or negative, the loop does
        // not run, and the title comes back unchanged.
        for (int i = 0; i < toMove; i++) {
            after.append(" ");
        }
        after.append(title);
        return after.toString();
    }

    public static String hex(String color, String replaceWith) {
        return color;
    }
}
