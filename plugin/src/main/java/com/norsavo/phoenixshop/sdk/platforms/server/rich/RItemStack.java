/*
 * Wraps a Bukkit ItemStack behind a chainable interface, and the factory chooses an
 * Adventure-based or plain Bukkit implementation. Implementations supply only the display name,
 * the lore and the backing stack. The default methods handle everything else: they read the
 * stack's ItemMeta, change it and write it back with setItemMeta. Meta properties that only some
 * server versions have (custom model data, item model, tooltip hiding, glint override, tooltip
 * style) are reached by reflection. On servers without them, getters return a default and setters
 * leave the item as it was.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.rich;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cryptomorin.xseries.XEnchantment;
import com.cryptomorin.xseries.XItemFlag;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.text.Text;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.impl.AdventureItemStack;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.impl.BukkitItemStack;
import com.norsavo.phoenixshop.sdk.utilities.Cache;
import com.norsavo.phoenixshop.sdk.utilities.Reflections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public interface RItemStack {
    /**
     * The probe runs once and is stored in Cache with no expiry, so later reads reuse the first
     * answer. The result is true only if both Adventure ItemMeta overloads for name and lore and
     * the MiniMessage class all resolve. Any missing class or method gives false.
     */
    boolean MINIMESSAGE_SUPPORTED = Cache.fetch("paper-minimessage-supported", () -> {
        try {
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            Class<?> itemMetaClass = Class.forName("org.bukkit.inventory.meta.ItemMeta");

            itemMetaClass.getMethod("displayName", componentClass);
            itemMetaClass.getMethod("displayName");
            itemMetaClass.getMethod("lore", List.class);
            itemMetaClass.getMethod("lore");

            Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return false;
        }
    });

    static RItemStack of(@NonNull ItemStack item) {
        // Every instance created through these factories picks its implementation from the single
        // cached probe result.
        if (MINIMESSAGE_SUPPORTED) return new AdventureItemStack(item);
        return new BukkitItemStack(item);
    }

    static RItemStack of(@NonNull Material material) {
        return of(new ItemStack(material));
    }

    static RItemStack of(@NonNull XMaterial material) {
        // If parseItem gives null, the @NonNull check on of(ItemStack) rejects it.
        return of(material.parseItem());
    }

    boolean hasDisplayName();

    RItemStack displayName(Text name);

    Text displayName();

    boolean hasLore();

    RItemStack lore(List<? extends Text> lines);

    List<Text> lore();

    ItemStack bukkit();

    /**
     * Each lore line gets every token applied in map iteration order. Keys go through
     * Pattern.quote and values through Matcher.quoteReplacement, so regex characters in either are
     * escaped. For example, {"%price%" -> "$5"} turns "Cost: %price%" into "Cost: $5" without the
     * "$" being read as a group reference. Null keys are skipped and null values become empty
     * text.
     */
    default RItemStack replaceLoreTokens(Map<String, String> tokens) {
        // A null or empty map, or an item without lore, returns this with no write to the item.
        if (tokens == null || tokens.isEmpty() || !hasLore()) return this;

        List<Text> replaced = new ArrayList<>();
        for (Text line : lore()) {
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                if (token.getKey() == null) continue;

                String value = token.getValue() == null ? "" : token.getValue();
                line = line.replaceText(
                        Pattern.quote(token.getKey()),
                        Matcher.quoteReplacement(value)
                );
            }

            replaced.add(line);
        }

        // The rebuilt list goes back through the implementation's own lore setter, and that
        // setter's return value is passed on.
        return lore(replaced);
    }

    default RItemStack lore(Text... lore) {
        return lore(Lists.newArrayList(lore));
    }

    default XMaterial material() {
        return XMaterial.matchXMaterial(this.bukkit());
    }

    default int amount() {
        return this.bukkit().getAmount();
    }

    /**
     * The amount is set straight on the backing stack, with no meta round trip and no range check
     * here.
     */
    default RItemStack amount(int amount) {
        this.bukkit().setAmount(amount);
        return this;
    }

    default int modelData() {
        ItemMeta meta = this.bukkit().getItemMeta();
        // Returns 0 when the item has no meta or this server's meta has no getCustomModelData.
        return meta != null ? Reflections.invokeOrDefault(meta, "getCustomModelData", 0) : 0;
    }

    default String itemModel() {
        ItemMeta meta = this.bukkit().getItemMeta();
        // Returns null when there is no meta, no getter, or no key set. Otherwise it returns the
        // key's string form.
        NamespacedKey key = meta != null ? Reflections.invokeOrNull(meta, "getItemModel", NamespacedKey.class) : null;
        return key != null ? key.toString() : null;
    }

    default RItemStack modelData(int modelData) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta == null) return this;
        // Changes to the fetched meta only reach the stack through setItemMeta, so the write-back
        // is skipped when the reflective setter was not found.
        if (Reflections.invokeIfExists(meta, "setCustomModelData", new Class[]{Integer.class}, modelData)) {
            this.bukkit().setItemMeta(meta);
        }

        return this;
    }

    default RItemStack itemModel(String itemModel) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta == null) return this;
        // The setter takes a NamespacedKey, so the string is parsed into one first.
        NamespacedKey key = itemModel == null ? null : NamespacedKey.fromString(itemModel);
        // A null itemModel passes a null key to the setter.
        if (Reflections.invokeIfExists(meta, "setItemModel", new Class[]{NamespacedKey.class}, key)) {
            this.bukkit().setItemMeta(meta);
        }

        return this;
    }

    /**
     * The true flag lets levels go past the enchantment's normal maximum. An enchantment that does
     * not exist on this server (get() gives null) is skipped silently.
     */
    default RItemStack enchant(XEnchantment enchantment, int level) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta != null) {
            Enchantment bukkit = enchantment.get();
            if (bukkit != null) {
                meta.addEnchant(bukkit, level, true);
                this.bukkit().setItemMeta(meta);
            }
        }

        return this;
    }

    /**
     * As {@link #enchant(XEnchantment, int)}, for a Bukkit enchantment; null is skipped.
     */
    default RItemStack enchant(Enchantment enchantment, int level) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta != null && enchantment != null) {
            meta.addEnchant(enchantment, level, true);
            this.bukkit().setItemMeta(meta);
        }

        return this;
    }

    /**
     * Builds a new LinkedHashMap in the order the meta returns its enchantments, so editing the
     * result does not change the item.
     */
    default Map<XEnchantment, Integer> enchants() {
        Map<XEnchantment, Integer> enchants = Maps.newLinkedHashMap();
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta != null) {
            for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                enchants.put(XEnchantment.of(entry.getKey()), entry.getValue());
            }
        }

        return enchants;
    }

    default RItemStack flags(XItemFlag... flags) {
        return this.flags(Lists.newArrayList(flags));
    }

    /**
     * Flags this server does not know map to null and are filtered out. Flags are only ever added
     * here, never removed.
     */
    default RItemStack flags(List<XItemFlag> flags) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta != null) {
            meta.addItemFlags(flags.stream().map(XItemFlag::get).filter(Objects::nonNull).toArray(ItemFlag[]::new));
            this.bukkit().setItemMeta(meta);
        }

        return this;
    }

    default RItemStack flags(ItemFlag... flags) {
        return this.flags(Lists.newArrayList(flags));
    }

    default RItemStack flags(Collection<ItemFlag> flags) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta != null) {
            meta.addItemFlags(flags.toArray(new ItemFlag[0]));
            this.bukkit().setItemMeta(meta);
        }

        return this;
    }

    /**
     * Returns a new set, empty when the item has no meta, so changes to it do not reach the item.
     */
    default Set<XItemFlag> flags() {
        Set<XItemFlag> flags = Sets.newLinkedHashSet();
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta != null) {
            for (ItemFlag itemFlag : meta.getItemFlags()) {
                flags.add(XItemFlag.of(itemFlag));
            }
        }

        return flags;
    }

    default boolean hideTooltip() {
        ItemMeta meta = this.bukkit().getItemMeta();
        return meta != null ? Reflections.invokeOrDefault(meta, "isHideTooltip", false) : false;
    }

    default RItemStack hideTooltip(boolean hideTooltip) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta == null) return this;

        // The lookup is for a primitive boolean parameter, and a missing setter leaves the item
        // unchanged.
        if (Reflections.invokeIfExists(meta, "setHideTooltip", new Class[]{boolean.class}, hideTooltip)) {
            this.bukkit().setItemMeta(meta);
        }

        return this;
    }

    /**
     * Null means there is no meta, no getter on this server, or no override set.
     */
    default Boolean enchantmentGlintOverride() {
        ItemMeta meta = this.bukkit().getItemMeta();
        return meta != null ? Reflections.invokeOrNull(meta, "getEnchantmentGlintOverride", Boolean.class) : null;
    }

    default RItemStack enchantmentGlintOverride(Boolean glint) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta == null) return this;

        // The setter is looked up with a boxed Boolean parameter, so null can be passed through.
        if (Reflections.invokeIfExists(meta, "setEnchantmentGlintOverride", new Class[]{Boolean.class}, glint)) {
            this.bukkit().setItemMeta(meta);
        }

        return this;
    }

    default NamespacedKey tooltipStyle() {
        ItemMeta meta = this.bukkit().getItemMeta();
        return meta != null ? Reflections.invokeOrNull(meta, "getTooltipStyle", NamespacedKey.class) : null;
    }

    /**
     * A null style is handed to the setter as is. The meta is written back only if setTooltipStyle
     * exists.
     */
    default RItemStack tooltipStyle(NamespacedKey tooltipStyle) {
        ItemMeta meta = this.bukkit().getItemMeta();
        if (meta == null) return this;

        if (Reflections.invokeIfExists(meta, "setTooltipStyle", new Class[]{NamespacedKey.class}, tooltipStyle)) {
            this.bukkit().setItemMeta(meta);
        }

        return this;
    }
}
