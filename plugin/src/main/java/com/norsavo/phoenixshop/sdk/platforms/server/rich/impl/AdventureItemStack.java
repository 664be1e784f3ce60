/*
 * Wraps a private copy of a Bukkit ItemStack and reads or writes its display name and lore as
 * Adventure components. Incoming Text is flattened with toPlainText and turned into a Component by
 * RichTextConverter. Outgoing components are serialized with MiniMessage and wrapped with
 * Text.plain. Each setter fetches the ItemMeta, edits it and stores it back with setItemMeta,
 * because Bukkit hands out a copy of the meta. Setters return this so calls can be chained, and
 * bukkit() exposes the internal copy itself.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.rich.impl;

import com.norsavo.phoenixshop.sdk.api.text.Text;
import com.norsavo.phoenixshop.sdk.api.utilities.Validate;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.RichTextConverter;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.sdk.utilities.Reflections;
import com.norsavo.phoenixshop.sdk.utilities.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AdventureItemStack implements RItemStack {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private final ItemStack item;

    public AdventureItemStack(@NonNull ItemStack item) {
        // Cloning keeps later changes to the caller's stack from reaching this wrapper.
        // Construction then fails through Validate when the MiniMessage support flag is false.
        this.item = item.clone();
        Validate.isTrue(RItemStack.MINIMESSAGE_SUPPORTED, "Mini Message not supported");
    }

    @Override
    public RItemStack displayName(Text text) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String plain = text.toPlainText();
            meta.displayName(this.deserializeKyori(plain));
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public boolean hasDisplayName() {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        if (!meta.hasDisplayName()) {
            // With no custom display name, a reflective hasItemName call (default false) still
            // counts an item name as a name, matching the lookup order in displayName().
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
                // A custom display name wins over an item name. It comes back as a MiniMessage
                // string, so styling survives as tags inside the plain Text.
                return Text.plain(serializeKyori(meta.displayName()));
            }

            if (Reflections.invokeOrDefault(meta, "hasItemName", false)) {
                Component itemName = Reflections.invokeOrNull(meta, "itemName", Component.class);
                if (itemName != null) return Text.plain(serializeKyori(itemName));
            }
        }

        // Reached when meta is null or neither name was found: the humanized material type is
        // used, so a Text is always returned.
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
            meta.lore(lore.stream().map(Text::toPlainText).
                    map(this::deserializeKyori).collect(Collectors.toList()));
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public List<Text> lore() {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasLore())
            return meta.lore().stream().map(this::serializeKyori).map(Text::plain).collect(Collectors.toList());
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
            // Copied into a mutable list so replaceAll can rewrite lines in place before the whole
            // list is written back.
            List<Component> lore = new ArrayList<>(meta.lore());
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                if (token.getKey() == null) continue;
                String value = token.getValue() == null ? "" : token.getValue();
                // Each token's key is matched literally in every line and replaced by its value.
                // Null keys are skipped and null values become empty. Tokens apply in map
                // iteration order, so a value containing a later key gets replaced again. Example:
                // {"%price%": "5"} turns "Cost: %price%" into "Cost: 5".
                lore.replaceAll(line -> line.replaceText(builder -> builder
                        .matchLiteral(token.getKey())
                        .replacement(value)));
            }

            meta.lore(lore);
            item.setItemMeta(meta);
            return this;
        }

        // Without meta or lore the stack is left untouched.
        return this;
    }

    private Component deserializeKyori(String plainText) {
        return RichTextConverter.deserialize(plainText);
    }

    private String serializeKyori(Component plainText) {
        return MINI_MESSAGE.serialize(plainText);
    }
}
