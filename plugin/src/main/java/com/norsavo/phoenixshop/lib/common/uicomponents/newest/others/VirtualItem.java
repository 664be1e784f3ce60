/*
 * Holds one display item for a container view: an RItemStack, the target slot indexes and an
 * optional click handler. Fluent with* calls configure it. Some of them change the held stack
 * directly, while others wrap the Bukkit stack in an ItemBuilder and replace rItemStack with the
 * rebuilt result. Several setters read config-style strings. Null or empty input leaves the item
 * untouched, and entries that fail to parse are skipped without an error. render then copies the
 * same ItemStack into each valid slot of a Bukkit Inventory, or of a RenderViewContext along with
 * the click handler.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.others;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimMaterial;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimPattern;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.sdk.api.text.Text;
import com.norsavo.phoenixshop.sdk.compat.Enchants;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class VirtualItem {
    /**
     * Sentinel slot -1, used when no slot has been given.
     */
    public static int UNDEFINED = -1;
    public interface VirtualItemConsumer {
        void accept(RenderViewContext context, VirtualItem item);

        /**
         * The item is placed at (x, y) before accept runs, so the callback can override the slots.
         * The raw clickConsumer field is passed on, so it is null when the callback never called
         * whenClick.
         */
        default void setItem(RenderViewContext context, int x, int y) {
            VirtualItem item = new VirtualItem();
            item.withSlot(x, y);
            accept(context, item);
            for(int slot: item.getSlots()) {
                context.setSlot(slot, item.getItem(), item.clickConsumer);
            }
        }
    }

    public static VirtualItem from(ItemBuilder item) {
        return new VirtualItem().withItem(item);
    }

    public static VirtualItem from(ItemStack item) {
        return new VirtualItem().withItem(item);
    }

    public static VirtualItem from(ComplexMaterial material) {
        return new VirtualItem().withItem(material);
    }

    public static VirtualItem from(Material material) {
        return new VirtualItem().withMaterial(material);
    }

    public static VirtualItem air() {
        return new VirtualItem().withMaterial(Material.AIR);
    }

    public static VirtualItem air(RenderViewContext context) {
        return new VirtualItem().withMaterial(Material.AIR);
    }

    @Getter
    private int[] slots = new int[]{UNDEFINED};

    @Getter
    private RItemStack rItemStack = RItemStack.of(Material.BARRIER).displayName(Text.plain("&cNot defined"));
    /**
     * Null until whenClick is called.
     */
    private Consumer<ClickViewContext> clickConsumer;

    public VirtualItem withSlot(int slot) {
        slots = new int[]{slot};
        return this;
    }

    public VirtualItem withSlot(int x, int y) {
        slots = new int[]{InventoryUtil.getPositionRaw(x, y)};
        return this;
    }

    public VirtualItem withSlots(int[] slots) {
        // The array is cloned, so later writes to the caller's array do not move this item.
        if(slots.length == 0)
            this.slots = new int[]{UNDEFINED};
        else
            this.slots = slots.clone();
        return this;
    }

    public VirtualItem withSlots(SlotCompound compound) {
        withSlots(compound.asArray());
        return this;
    }

    public VirtualItem withItem(ComplexMaterial material) {
        return withItem(material.parseItem());
    }

    public VirtualItem withItem(ItemBuilder builder) {
        this.rItemStack = RItemStack.of(builder.build());
        return this;
    }

    public VirtualItem withItem(RItemStack item) {
        this.rItemStack = item;
        return this;
    }

    public VirtualItem withItem(ItemStack item) {
        this.rItemStack = RItemStack.of(item);
        return this;
    }

    public VirtualItem withMaterial(Material material) {
        // A null material falls back to BARRIER.
        return withItem(new ItemStack(material != null ? material : Material.BARRIER));
    }

    @Deprecated
    public VirtualItem withItem(Material material) {
        return withItem(new ItemStack(material != null ? material : Material.BARRIER));
    }

    @Deprecated
    public VirtualItem withGlow() {
        return withGlow(true);
    }

    public VirtualItem withGlow(boolean state) {
        if(state && getItem().getEnchantments().isEmpty())
            this.rItemStack.enchant(Enchants.of("UNBREAKING"), 1).flags(ItemFlag.HIDE_ENCHANTS);
        return this;
    }

    public VirtualItem withCustomModelData(int customModelData) {
        // Zero is treated as "not set" and leaves the item unchanged.
        if(customModelData == 0)
            return this;

        ItemBuilder itemBuilder = ItemBuilder.wrap(this.rItemStack.bukkit());
        itemBuilder.setCustomModelData(customModelData);

        // rItemStack is reassigned to a new RItemStack built from the wrapped builder.
        this.rItemStack = RItemStack.of(itemBuilder.build());

        return this;
    }

    public VirtualItem withItemModel(String itemModel) {
        if(itemModel == null || itemModel.isEmpty())
            return this;

        ItemBuilder itemBuilder = ItemBuilder.wrap(this.rItemStack.bukkit());
        itemBuilder.setItemModel(itemModel);

        this.rItemStack = RItemStack.of(itemBuilder.build());

        return this;
    }

    public VirtualItem withHideTooltip(Boolean hideTooltip) {
        // A boxed Boolean lets null mean "leave as is", unlike false.
        if(hideTooltip == null)
            return this;
        this.rItemStack.hideTooltip(hideTooltip);
        return this;
    }

    public VirtualItem withTooltipStyle(String tooltipStyle) {
        if(tooltipStyle == null || tooltipStyle.isEmpty())
            return this;
        // "pack:style" becomes the key pack:style, and a bare "style" becomes minecraft:style.
        this.rItemStack.tooltipStyle(parseNamespacedKey(tooltipStyle));
        return this;
    }

    public VirtualItem withEnchantmentGlintOverride(Boolean enchantmentGlintOverride) {
        if(enchantmentGlintOverride == null)
            return this;
        this.rItemStack.enchantmentGlintOverride(enchantmentGlintOverride);
        return this;
    }

    public VirtualItem withArmorTrim(String trimMaterial, String trimPattern) {
        // Both parts must be present, or nothing is applied.
        if(trimMaterial == null || trimPattern == null)
            return this;

        try {
            // Names lose any namespace and are upper-cased, so "minecraft:gold" looks up GOLD. An
            // IllegalArgumentException anywhere in the try leaves rItemStack as it was, because it
            // is only reassigned last.
            ArmorTrimMaterial material = ArmorTrimMaterial.valueOf(stripNamespace(trimMaterial).toUpperCase());
            ArmorTrimPattern pattern = ArmorTrimPattern.valueOf(stripNamespace(trimPattern).toUpperCase());

            ItemBuilder itemBuilder = ItemBuilder.wrap(this.rItemStack.bukkit());
            itemBuilder.setArmorTrim(material, pattern);
            this.rItemStack = RItemStack.of(itemBuilder.build());
        } catch (IllegalArgumentException ignored) {
            // Invalid trim values are ignored.
        }
        return this;
    }

    public VirtualItem withBannerMeta(List<String> bannerMeta) {
        if(bannerMeta == null || bannerMeta.isEmpty())
            return this;

        ItemBuilder itemBuilder = ItemBuilder.wrap(this.rItemStack.bukkit());
        for(String entry : bannerMeta) {
            // Each entry has the form "COLOR;PATTERN": "red; stripe_top" maps to RED and
            // STRIPE_TOP. The split limit of 2 keeps any further ';' inside the pattern part, and
            // entries with no ';' are skipped.
            String[] parts = entry.split(";", 2);
            if(parts.length != 2)
                continue;

            try {
                DyeColor color = DyeColor.valueOf(parts[0].trim().toUpperCase());
                PatternType type = PatternType.valueOf(parts[1].trim().toUpperCase());
                // A bad entry is skipped on its own, and the valid entries before and after it are
                // still added.
                itemBuilder.addBannerPattern(new Pattern(color, type));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The stack is rebuilt even when no entry was valid.
        this.rItemStack = RItemStack.of(itemBuilder.build());
        return this;
    }

    public VirtualItem withPotionEffects(List<String> potionEffects) {
        if(potionEffects == null || potionEffects.isEmpty())
            return this;

        ItemBuilder itemBuilder = ItemBuilder.wrap(this.rItemStack.bukkit());
        for(String entry : potionEffects) {
            // Each entry has the form "effect;duration;amplifier": "Speed;200;1" looks up
            // minecraft:speed with duration 200 and amplifier 1.
            String[] parts = entry.split(";", 3);
            if(parts.length != 3)
                continue;

            try {
                PotionEffectType type = Registry.EFFECT.get(NamespacedKey.minecraft(parts[0].trim().toLowerCase()));
                // An unknown effect name is skipped rather than thrown.
                if(type == null)
                    continue;

                // NumberFormatException extends IllegalArgumentException, so a non-numeric field
                // is caught below and only that entry is dropped.
                int duration = Integer.parseInt(parts[1].trim());
                int amplifier = Integer.parseInt(parts[2].trim());
                itemBuilder.addPotionEffect(new PotionEffect(type, duration, amplifier), true);
            } catch (IllegalArgumentException ignored) {
            }
        }
        this.rItemStack = RItemStack.of(itemBuilder.build());
        return this;
    }

    public VirtualItem withRgb(String rgb) {
        if(rgb == null || rgb.isEmpty())
            return this;

        // The input must be exactly three comma-separated parts, as in "255, 128, 0".
        String[] parts = rgb.split(",");
        if(parts.length != 3)
            return this;

        try {
            int red = Integer.parseInt(parts[0].trim());
            int green = Integer.parseInt(parts[1].trim());
            int blue = Integer.parseInt(parts[2].trim());

            ItemBuilder itemBuilder = ItemBuilder.wrap(this.rItemStack.bukkit());
            // Color.fromRGB rejects components outside 0 to 255 with IllegalArgumentException,
            // which is caught below and leaves the colour unchanged.
            itemBuilder.setColor(Color.fromRGB(red, green, blue));
            this.rItemStack = RItemStack.of(itemBuilder.build());
        } catch (IllegalArgumentException ignored) {
        }
        return this;
    }

    private static NamespacedKey parseNamespacedKey(String raw) {
        // With limit 2 only the first ':' separates the namespace, so "a:b:c" gives namespace "a"
        // and key "b:c".
        String[] parts = raw.split(":", 2);
        if(parts.length == 2)
            return new NamespacedKey(parts[0], parts[1]);
        return NamespacedKey.minecraft(raw);
    }

    private static String stripNamespace(String raw) {
        int separator = raw.indexOf(':');
        // "minecraft:gold " gives "gold", and text without ':' is just trimmed.
        return separator == -1 ? raw.trim() : raw.substring(separator + 1).trim();
    }

    public VirtualItem withDisplayName(String name) {
        this.rItemStack.displayName(Text.plain(name));
        return this;
    }

    public VirtualItem withDisplayName(Text text) {
        this.rItemStack.displayName(text);
        return this;
    }

    public VirtualItem withLore(Text... description) {
        this.rItemStack.lore(description);
        return this;
    }

    public VirtualItem withLore(String... description) {
        this.rItemStack.lore(Text.plain(Arrays.asList(description)));
        return this;
    }

    public VirtualItem withLore(List<String> description) {
        this.rItemStack.lore(Text.plain(description));
        return this;
    }

    public VirtualItem withFlag(ItemFlag... flags) {
        this.rItemStack.flags(flags);
        return this;
    }

    public VirtualItem withFlag(ItemFlag flag) {
        this.rItemStack.flags(flag);
        return this;
    }

    public VirtualItem withFlag(Collection<ItemFlag> flags) {
        this.rItemStack.flags(flags);
        return this;
    }

    public VirtualItem withAmount(int amount) {
        // The amount is passed on without any range check here.
        this.rItemStack.amount(amount);
        return this;
    }

    public VirtualItem withNbtTag(String tag, int value) {
        ItemBuilder itemBuilder = ItemBuilder.wrap(this.rItemStack.bukkit());
        itemBuilder.setNbtTag(tag, value);
        this.rItemStack = RItemStack.of(itemBuilder.build());
        return this;
    }

    public VirtualItem whenClick(Consumer<ClickViewContext> clickConsumer) {
        this.clickConsumer = clickConsumer;
        return this;
    }

    public Consumer<ClickViewContext> getClickConsumer() {
        // A missing handler becomes a no-op, so callers can invoke the result without a null
        // check.
        return clickConsumer != null ? clickConsumer : ctx -> {};
    }

    public ItemStack getItem()
    {
        return rItemStack.bukkit();
    }

    public ItemBuilder getItemBuilder() {
        // A new wrapper is made on each call; to apply changes, pass it back through
        // withItem(ItemBuilder).
        return ItemBuilder.wrap(rItemStack.bukkit());
    }

    public List<Text> lore() {
        return this.rItemStack.lore();
    }

    public List<String> getLore() {
        // Plain-text form of each lore line, in the same order as lore().
        return this.rItemStack.lore().stream().map(Text::toPlainText).collect(Collectors.toList());
    }

    public Text displayName() {
        return this.rItemStack.displayName();
    }

    public String getDisplayName() {
        return this.rItemStack.displayName().toPlainText();
    }

    public void render(Inventory inventory) {
        for(int slot: this.slots) {
            // Negative slots, including UNDEFINED, and slots at or past the inventory size are
            // skipped. For a 27-slot inventory only indexes 0 to 26 are written.
            if(slot < 0 || slot > inventory.getSize() - 1)
                continue;
            inventory.setItem(slot, getItem());
        }
    }

    public void render(RenderViewContext context) {
        for(int slot: this.slots) {
            // Only the upper bound is checked here. The stored clickConsumer is passed as is, so
            // it is null when whenClick was never called.
            if(slot > context.getContainerType().getSize() - 1)
                continue;
            context.setSlot(slot, getItem(), this.clickConsumer);
        }
    }

}
