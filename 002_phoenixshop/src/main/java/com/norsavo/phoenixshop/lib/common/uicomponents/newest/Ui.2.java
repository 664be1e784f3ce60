package com.norsavo.phoenixshop.lib.common.uicomponents.newest;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.lib.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.utilities.Strings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

public class Ui {
    public static ComponentData createData(int x, int y, XMaterial item, Translatable title, Translatable description) {
        return new ComponentData(
                InventoryUtil.getPositionRaw(x, y), item, title, description
        );
    }

    public static ComponentData createData(XMaterial item, Translatable title, Translatable description) {
        return new ComponentData(
                item, title, description
        );
    }

    /**
     * Returns the given color unchanged; the default color is ignored.
     */
    public static String hex(String path, String defaultHex) {
        return path;
    }

    public static ComponentData createData(int x, int y, ItemStack item, Translatable title, Translatable description) {
        return new ComponentData(
                InventoryUtil.getPositionRaw(x, y), item, title, description
        );
    }

    public static ComponentData createData(int x, int y, ItemBuilder item, Translatable title, Translatable description) {
        // Builds the item right away, so edits to the builder made after this call do not reach
        // the component.
        return createData(x, y, item.build(), title, description);
    }

    public static String smallCaps(String text) {
        return Strings.smallCaps(text);
    }

    public static List<String> smallCaps(List<String> text) {
        // Converts each line on its own and keeps the input order; an empty list yields an empty
        // list.
        List<String> smallCaps = new ArrayList<>(text.size());
        for (String string : text) {
            smallCaps.add(Strings.smallCaps(string));
        }

        return smallCaps;
    }

    public static String centerTitle(String name) {
        StringBuilder centeredName = new StringBuilder();
        // Pads with one space per visible character short of 27, counted after color codes are
        // stripped; a 7-character name gets 20 leading spaces. Names of 27 or more visible
        // characters get no padding, since the loop body never runs for a zero or negative count.
        int spaces = 27 - ChatColor.stripColor(name).length();
        for (int i = 0; i < spaces; i++) {
            centeredName.append(" ");
        }

        centeredName.append(name);
        return centeredName.toString();
    }
}
