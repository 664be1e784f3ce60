/*
 * Keeps a private copy of a Bukkit ItemStack and edits its display name and lore through the
 * string-based ItemMeta API. Written text passes through Colors.replaceColorCodes. Read text is
 * wrapped as plain Text with whatever the meta stores, so translated codes come back as stored.
 * Setters write the edited meta back with setItemMeta and return this for chaining.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.rich.impl;

import com.norsavo.phoenixshop.sdk.api.text.PlainText;
import com.norsavo.phoenixshop.sdk.api.text.Text;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.sdk.utilities.Colors;
import com.norsavo.phoenixshop.sdk.utilities.Reflections;
import com.norsavo.phoenixshop.sdk.utilities.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BukkitItemStack implements RItemStack {
    private final ItemStack item;

    public BukkitItemStack(@NonNull ItemStack item) {
        // The clone isolates this wrapper from later changes to the caller's stack, and bukkit()
        // returns that clone.
        this.item = item.clone();
    }

    @Override
    public RItemStack displayName(Text component) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(applyBukkitStyle(component.toPlainText()));
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public boolean hasDisplayName() {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        if (!meta.hasDisplayName()) {
            // A reflective hasItemName call (default false) lets an item name count when no
            // display name is set, the same order displayName() uses.
            if (Reflections.invokeOrDefault(meta, "hasItemName", false)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public Text displayName() {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                return Text.plain(meta.getDisplayName());
            }

            if (Reflections.invokeOrDefault(meta, "hasItemName", false)) {
                // The item name is read reflectively as a String. A null result falls through to
                // the material name below.
                String itemName = Reflections.invokeOrNull(meta, "getItemName", String.class);
                if (itemName != null) return Text.plain(itemName);
            }
        }

        // Fallback for null meta or no names: the humanized material type.
        return Text.plain(Strings.humanize(item.getType()));
    }

    @Override
    public boolean hasLore() {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.hasLore();
    }

    @Override
    public RItemStack lore(List<? extends Text> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setLore(lore.stream().map(Text::toPlainText)
                    .map(this::applyBukkitStyle).collect(Collectors.toList()));
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public List<Text> lore() {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasLore())
            return meta.getLore().stream().map(PlainText::new).collect(Collectors.toList());
        return new ArrayList<>();
    }

    @Override
    public ItemStack bukkit() {
        return item;
    }

    @Override
    public RItemStack replaceLoreTokens(Map<String, String> tokens) {
        if (tokens == null) return this;
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasLore()) {
            List<String> lore = new ArrayList<>(meta.getLore());
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                if (token.getKey() == null) continue;
                String value = token.getValue() == null ? "" : token.getValue();
                // Plain literal replacement on strings, with lines lacking the key kept as is.
                // Null keys are skipped, and null values count as empty. Example: {"%qty%": "3"}
                // turns "Stock: %qty%" into "Stock: 3". Later tokens also see text inserted by
                // earlier ones.
                lore.replaceAll(line -> line.contains(token.getKey()) ? line.replace(token.getKey(), value) : line);
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
            return this;
        }

        // No meta or no lore leaves the stack unchanged.
        return this;
    }

    private String applyBukkitStyle(String plainText) {
        return Colors.replaceColorCodes(plainText);
    }
}
