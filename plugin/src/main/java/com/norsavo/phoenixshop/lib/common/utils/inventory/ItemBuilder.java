package com.norsavo.phoenixshop.lib.common.utils.inventory;

import com.norsavo.phoenixshop.lib.common.utils.version.ClassNMSLoader;
import com.cryptomorin.xseries.XItemFlag;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.utilities.Reflections;

import java.util.List;

import lombok.NonNull;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.banner.Pattern;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.FireworkEffectMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface ItemBuilder {

    static ItemBuilder of(XMaterial material) {
        return of(material.parseItem());
    }

    static ItemBuilder of(@NonNull ItemStack item) {
        // The item is cloned, so edits never reach the caller's ItemStack; use wrap to mutate it
        // in place.
        return ClassNMSLoader.load(ItemBuilder.class, "item", ItemStack.class, item.clone());
    }

    /**
     * Wraps the given item (no defensive clone) so edits are applied directly;
     * call {@link #build()} when done. Use when you want the builder to own
     * and mutate this exact ItemStack.
     */
    static ItemBuilder wrap(@NonNull ItemStack item) {
        return ClassNMSLoader.load(ItemBuilder.class, "item", ItemStack.class, item);
    }

    static ItemBuilder of(@NonNull Material material) {
        return ClassNMSLoader.load(ItemBuilder.class, "item", Material.class, material);
    }

    static ItemBuilder of(@NonNull Material material, byte data) {
        // The data byte is the legacy durability or variant value, passed on to the
        // version-specific implementation.
        return ClassNMSLoader.load(ItemBuilder.class, "item", new Class[]{Material.class, byte.class}, new Object[]{material, data});
    }


    ItemBuilder setType(Material type);

    ItemBuilder setAmount(int amount);

    ItemBuilder setPotionColor(Color color);

    ItemBuilder addEnchant(Enchantment enchantment, int level);

    ItemBuilder removeEnchant(Enchantment enchantment);

    ItemBuilder setCustomModelData(int customModelData);

    int getCustomModelData();

    /**
     * Sets the {@code minecraft:item_model} namespaced key.
     *
     * <p>The default implementation is a no-op; version-specific builders
     * override this where the item model is supported.
     *
     * @param itemModel the namespaced key, or {@code null} to clear it
     * @return this builder
     */
    default ItemBuilder setItemModel(String itemModel) {
        return this;
    }

    /**
     * Returns the {@code minecraft:item_model} namespaced key, or
     * {@code null} if unset or unsupported on this version.
     */
    default String getItemModel() {
        return null;
    }

    /**
     * Whether the namespaced {@code minecraft:item_model} data component is
     * supported by the running server.
     *
     * <p>The default is {@code false}; version-specific builders override this
     * when the component exists.
     */
    default boolean isItemModelSupported() {
        return false;
    }

    ItemBuilder setDisplayName(String name);

    String getDisplayName();

    ItemBuilder changeColorDisplayName(ChatColor chatColor);

    ItemBuilder setLore(List<String> lore);

    ItemBuilder setLore(String... lore);

    ItemBuilder removeLoreLine(String line);

    ItemBuilder removeLastLoreLine();

    ItemBuilder removeLoreLine(int index);

    ItemBuilder addLoreLines(String... lines);

    ItemBuilder addLoreLine(String line);

    ItemBuilder addLoreLine(int pos, String line);

    ItemBuilder addLoreLine(String line, int pos);

    ItemBuilder setLeatherColor(Color color);

    /**
     * Applies the armor-trim data component to the built item.
     *
     * <p>Default is a no-op; version-specific builders override this where
     * armor trims are supported.
     *
     * @param materialNamespace namespaced trim material (e.g. {@code "minecraft:quartz"})
     * @param patternNamespace  namespaced trim pattern (e.g. {@code "minecraft:sentry"})
     * @return this builder
     */
    default ItemBuilder setArmorTrim(String materialNamespace, String patternNamespace) {
        return this;
    }

    /**
     * Hides the tooltip through reflection when the running server supports it.
     *
     * @param hideTooltip whether the tooltip is hidden
     * @return this builder
     */
    default ItemBuilder setHideTooltip(boolean hideTooltip) {
        // The default methods edit the stack returned by build() and write its meta back. They
        // only take effect if build() returns the builder's live stack, as wrap implies; if it
        // returns a copy, the edits are lost.
        ItemStack item = build();
        ItemMeta meta = item.getItemMeta();
        // The meta is written back only when the reflective call exists and succeeds; on servers
        // without setHideTooltip nothing changes.
        if (meta != null && Reflections.invokeIfExists(meta, "setHideTooltip", new Class[]{boolean.class}, hideTooltip)) {
            item.setItemMeta(meta);
        }
        return this;
    }

    /**
     * Sets the tooltip style through reflection when the running server supports it.
     *
     * @param tooltipStyle namespaced tooltip id, or {@code null} / empty to remove it
     * @return this builder
     */
    default ItemBuilder setTooltipStyle(String tooltipStyle) {
        ItemStack item = build();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return this;

        // A null or empty style passes a null key, which clears the style.
        // NamespacedKey.fromString returns null for malformed input, which also clears it.
        NamespacedKey key = tooltipStyle == null || tooltipStyle.isEmpty() ? null : NamespacedKey.fromString(tooltipStyle);
        if (Reflections.invokeIfExists(meta, "setTooltipStyle", new Class[]{NamespacedKey.class}, key)) {
            item.setItemMeta(meta);
        }
        return this;
    }

    /**
     * Type-safe overload using the namespaces of the given trim material and pattern.
     */
    default ItemBuilder setArmorTrim(ArmorTrimMaterial material, ArmorTrimPattern pattern) {
        // A partial trim is never applied; both material and pattern must be present.
        if (material == null || pattern == null) return this;
        return setArmorTrim(material.getNamespace(), pattern.getNamespace());
    }

    /** The current trim material namespaced id, or {@code null} if no trim is set (or unsupported). */
    default String getArmorTrimMaterial() {
        return null;
    }

    /** The current trim pattern namespaced id, or {@code null} if no trim is set (or unsupported). */
    default String getArmorTrimPattern() {
        return null;
    }

    /** True if both a trim material and a trim pattern are currently assigned. */
    default boolean hasArmorTrim() {
        // With the default getters this is always false; it can only be true when an
        // implementation overrides both getters.
        return getArmorTrimMaterial() != null && getArmorTrimPattern() != null;
    }

    /** Removes the armor-trim component entirely (the item renders with no trim). */
    default ItemBuilder clearArmorTrim() {
        return this;
    }

    /**
     * The namespaced pattern key of the current trim (e.g. {@code minecraft:dune}), or
     * {@code null} if no trim.
     */
    default NamespacedKey getArmorTrimPatternKey() {
        return null;
    }

    /** The namespaced material key of the current trim, or {@code null} if no trim. */
    default NamespacedKey getArmorTrimMaterialKey() {
        return null;
    }

    /**
     * True when this builder is operating on an armor item (its host {@link ItemMeta} is an
     * {@code ArmorMeta}).
     */
    default boolean isArmorMeta() {
        return false;
    }

    /**
     * Changes only the trim <em>material</em>, keeping the existing pattern. No-op if no
     * trim pattern is currently set.
     */
    default ItemBuilder setArmorTrimMaterial(String materialNamespace) {
        // The pattern is read first because a trim needs both parts. Without an existing pattern
        // there is nothing to keep, so the call does nothing.
        String pattern = getArmorTrimPattern();
        if (materialNamespace == null || pattern == null) return this;
        return setArmorTrim(materialNamespace, pattern);
    }

    /** Type-safe overload — see {@link #setArmorTrimMaterial(String)}. */
    default ItemBuilder setArmorTrimMaterial(ArmorTrimMaterial material) {
        return material == null ? this : setArmorTrimMaterial(material.getNamespace());
    }

    /**
     * Changes only the trim <em>pattern</em>, keeping the existing material. No-op if no
     * trim material is currently set.
     */
    default ItemBuilder setArmorTrimPattern(String patternNamespace) {
        // This mirrors setArmorTrimMaterial: without an existing material the pattern change is
        // dropped.
        String material = getArmorTrimMaterial();
        if (patternNamespace == null || material == null) return this;
        return setArmorTrim(material, patternNamespace);
    }

    /** Type-safe overload — see {@link #setArmorTrimPattern(String)}. */
    default ItemBuilder setArmorTrimPattern(ArmorTrimPattern pattern) {
        return pattern == null ? this : setArmorTrimPattern(pattern.getNamespace());
    }

    ItemBuilder setHeadOwner(String owner);

    ItemBuilder setHeadOwner(OfflinePlayer player);

    ItemBuilder setInfinityDurability();

    ItemBuilder addItemFlag(ItemFlag flag);

    ItemBuilder addItemFlags(ItemFlag... flags);

    default ItemBuilder addItemFlags(List<XItemFlag> flags) {
        if (flags == null || flags.isEmpty()) return this;

        for (XItemFlag flag : flags) {
            // Null entries are skipped, and so are flags that XItemFlag cannot map on this server
            // version, so an unsupported flag never fails the whole list.
            if (flag == null) continue;

            ItemFlag bukkitFlag = flag.get();
            if (bukkitFlag != null) addItemFlag(bukkitFlag);
        }
        return this;
    }

    List<String> getLore();

    ItemBuilder addTag(String tag);

    ItemBuilder setNbtTag(String key, String tag);

    String getNbtTagString(String key);

    ItemBuilder setNbtTag(String key, int tag);

    int getNbtTagInt(String key);

    ItemBuilder setBookTitle(String title);

    ItemBuilder setBookAuthor(String author);

    ItemBuilder addBookPage(BaseComponent[] page);

    /**
     * Replaces all pages
     *
     * @param content the new pages
     * @return This instance for chaining
     */
    default ItemBuilder setBookPages(BaseComponent[]... content) {
        return this;
    }

    default int getMaxStackSize() {
        // This reflects the current type of the built stack, so call it after setType.
        return build().getMaxStackSize();
    }

    ItemStack build();

    /**
     * Aggiunge un potion
     * Funziona solo con le PotionItems
     * altrimenti viene ignorata
     *
     * @param effect potion da aggiungere
     * @return This instance for chaining
     */
    default ItemBuilder addPotionEffect(PotionEffect effect, boolean overwrite) {
        ItemStack item = build();
        // Each getItemMeta call returns a separate copy, so the meta is fetched again, changed and
        // written back with setItemMeta; without that write-back the change is lost.
        if(item.getItemMeta() instanceof PotionMeta) {
            PotionMeta meta = (PotionMeta) item.getItemMeta();
            meta.addCustomEffect(effect, overwrite);
            item.setItemMeta(meta);
        }

        return this;
    }
    /**
     * Rimuovi un potion
     * Funziona solo con le PotionItems
     * altrimenti viene ignorata
     *
     * @param type potion da rimuovere
     * @return This instance for chaining
     */
    default ItemBuilder removePotionEffect(PotionEffectType type) {
        ItemStack item = build();
        if(item.getItemMeta() instanceof PotionMeta) {
            PotionMeta meta = (PotionMeta) item.getItemMeta();
            meta.removeCustomEffect(type);
            item.setItemMeta(meta);
        }

        return this;
    }

    /**
     * Imposta l'effetto principale della potion
     * Funziona solo con le PotionItems
     * altrimenti viene ignorata
     *
     * @param type effetto principale
     * @return This instance for chaining
     */
    default ItemBuilder setMainEffect(PotionEffectType type) {
        ItemStack item = build();
        if(item.getItemMeta() instanceof PotionMeta) {
            PotionMeta meta = (PotionMeta) item.getItemMeta();
            meta.setMainEffect(type);
            item.setItemMeta(meta);
        }

        return this;
    }

    /**
     * Adds the specified pattern to the banner.
     * <p>Works only with {@link BannerMeta} and {@link BlockStateMeta} containing {@link Banner}.</p>
     *
     * @param pattern The specified pattern object to add.
     * @return This instance for chaining
     */
    default ItemBuilder addBannerPattern(Pattern pattern) {
        if (pattern == null) return this;

        // Regular banners carry BannerMeta. Shields store their banner as a block state, handled
        // in the branch below.
        ItemStack item = build();
        ItemMeta meta = item.getItemMeta();

        if (meta instanceof BannerMeta) {
            BannerMeta bannerMeta = (BannerMeta) meta;
            bannerMeta.addPattern(pattern);
            item.setItemMeta(bannerMeta);

        } else if (meta instanceof BlockStateMeta) {
            BlockStateMeta blockStateMeta = (BlockStateMeta) meta;
            BlockState blockState = blockStateMeta.getBlockState();

            if (blockState instanceof Banner) {
                Banner banner = (Banner) blockState;
                banner.addPattern(pattern);
                // The pattern is added to the block state, and setBlockState stores it back in the
                // meta; the meta must then be set on the item again for the pattern to persist.
                banner.update();
                blockStateMeta.setBlockState(banner);
                item.setItemMeta(blockStateMeta);
            }
        }
        return this;
    }

    /**
     * Sets the item's color across all colorable meta types:<br>
     * - {@link LeatherArmorMeta}: dyes the leather armor<br>
     * - {@link PotionMeta}: sets the potion color<br>
     * - {@link MapMeta}: sets the map color<br>
     * - {@link FireworkEffectMeta}: sets the firework star's primary color<br>
     *
     * @param color The color to apply.
     * @return This instance for chaining
     */
    default ItemBuilder setColor(Color color) {
        if (color == null) return this;

        ItemStack item = build();
        ItemMeta meta = item.getItemMeta();

        if (meta instanceof LeatherArmorMeta) {
            ((LeatherArmorMeta) meta).setColor(color);
            item.setItemMeta(meta);

        } else if (meta instanceof PotionMeta) {
            ((PotionMeta) meta).setColor(color);
            item.setItemMeta(meta);

        } else if (meta instanceof MapMeta) {
            ((MapMeta) meta).setColor(color);
            item.setItemMeta(meta);

        } else if (meta instanceof FireworkEffectMeta) {
            FireworkEffectMeta fireworkMeta = (FireworkEffectMeta) meta;
            FireworkEffect existing = fireworkMeta.getEffect();
            // A firework effect cannot be edited in place, so a new one is built with the new
            // primary color. Flicker, trail, type and fade colors are copied from the existing
            // effect; the old primary colors are dropped.
            FireworkEffect.Builder builder = FireworkEffect.builder().withColor(color);

            // Without an existing effect, the builder's default type is used along with the new
            // color.
            if (existing != null) builder.flicker(existing.hasFlicker()).trail(existing.hasTrail()).with(existing.getType()).withFade(existing.getFadeColors());

            fireworkMeta.setEffect(builder.build());
            item.setItemMeta(fireworkMeta);
        }
        // Meta types outside these four are left unchanged without an error.
        return this;
    }

}
