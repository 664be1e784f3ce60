/*
 * Describes an item as a base material plus optional overrides (display text, model data, glow,
 * enchants, flags, armor trim, potion effects, color) and turns that description into a Bukkit
 * ItemStack. of() captures an existing stack, keeping a Base64 copy of it only when it has meta.
 * parseItem() picks the base stack, preferring the decoded copy and falling back to the material.
 * It then applies the text and component fields through RItemStack, followed by trim, potions and
 * color through ItemBuilder. clone() gives the copy its own lists, so editing them leaves the
 * original unchanged.
 */
package com.norsavo.phoenixshop.lib.common.utils.inventory;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.Adaptable;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.RichItemAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.sdk.api.text.Text;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.RichTextConverter;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

@Getter
@Setter
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Adaptable(adapter = RichItemAdapter.class)
public class RichItem implements Cloneable {

    /**
     * May be null, in which case fromMaterial builds plain stone.
     */
    ComplexMaterial material;
    /**
     * Base64 of a one-element item list; when it decodes, it replaces the material as the starting
     * stack.
     */
    String itemData = "";
    String displayName = "";
    List<String> lore = new ArrayList<>();
    /**
     * Values below 1 are raised to 1 when the stack is built.
     */
    int amount = 1;
    /**
     * Applied only when positive, so 0 means no custom model data.
     */
    int modelData = 0;
    String itemModel = "";
    /**
     * Sets the enchantment glint override rather than adding a real enchantment.
     */
    boolean glow = false;
    String tooltipStyle = "";
    List<String> enchants = new ArrayList<>();
    List<String> flags = new ArrayList<>();
    /**
     * Applied only when this and trimPattern both parse to non-null values.
     */
    String trimMaterial = "";
    String trimPattern = "";
    List<String> potionEffects = new ArrayList<>();
    /**
     * Ignored when ItemParsers.color returns null for it.
     */
    String rgb = "";

    public RichItem(ComplexMaterial material) {
        this.material = material;
    }

    /**
     * A null stack yields a CHEST item instead of an exception, and a stack of 0 is recorded with
     * amount 1.
     */
    public static RichItem of(ItemStack item) {
        if (item == null) return new RichItem(new ComplexMaterial(Material.CHEST));
        RichItem richItem = new RichItem(ComplexMaterial.of(item));
        richItem.setAmount(Math.max(1, item.getAmount()));
        if (item.hasItemMeta()) {
            // A plain stack without meta stays material-only, so isMaterialOnly can still return
            // true for it.
            richItem.setItemData(BukkitSerialization.serializeListToBase64(Collections.singletonList(item)));
        }
        return richItem;
    }

    /**
     * True only when every optional field is at its default; for example, amount 1 with modelData
     * 0 still counts as material-only.
     */
    public boolean isMaterialOnly() {
        return itemData.isEmpty()
                && displayName.isEmpty()
                && lore.isEmpty()
                && amount <= 1
                && modelData <= 0
                && itemModel.isEmpty()
                && !glow
                && tooltipStyle.isEmpty()
                && enchants.isEmpty()
                && flags.isEmpty()
                && trimMaterial.isEmpty()
                && trimPattern.isEmpty()
                && potionEffects.isEmpty()
                && rgb.isEmpty();
    }

    /**
     * Overrides are applied after the base is chosen, so they win over whatever the serialized
     * copy carried.
     */
    public ItemStack parseItem() {
        ItemStack item = fromData();
        if (item == null) item = fromMaterial();
        return dress(item);
    }

    /**
     * Same result as parseItem.
     */
    public ItemStack build() {
        return parseItem();
    }

    private ItemStack fromData() {
        if (itemData == null || itemData.isEmpty()) return null;
        try {
            List<ItemStack> items = BukkitSerialization.deserializeListFromBase64(itemData);
            // An empty list or a null first entry counts as having no data, so the material is
            // used.
            if (items.isEmpty() || items.get(0) == null) return null;
            ItemStack item = items.get(0).clone();
            // The field wins over the stored count: a serialized stack of 16 with amount 1 comes
            // back as 1.
            item.setAmount(Math.max(1, amount));
            return item;
        } catch (Exception ignored) {
            return null;
        }
    }

    private ItemStack fromMaterial() {
        ItemStack item = material == null ? new ItemStack(Material.STONE) : material.parseItem();
        item.setAmount(Math.max(1, amount));
        return item;
    }

    private ItemStack dress(ItemStack item) {
        RItemStack dressed = RItemStack.of(item);
        if (!displayName.isEmpty()) {
            dressed.displayName(Text.plain(color(displayName)));
        }
        if (!lore.isEmpty()) {
            dressed.lore(Text.plain(colored(lore)));
        }
        if (modelData > 0) {
            dressed.modelData(modelData);
        }
        if (!itemModel.isEmpty()) {
            dressed.itemModel(itemModel);
        }
        if (glow) {
            dressed.enchantmentGlintOverride(true);
        }
        if (!tooltipStyle.isEmpty()) {
            dressed.tooltipStyle(ItemParsers.key(tooltipStyle));
        }
        // Every entry that ItemParsers.enchants returns is applied at its mapped level.
        for (Map.Entry<Enchantment, Integer> entry : ItemParsers.enchants(enchants).entrySet()) {
            dressed.enchant(entry.getKey(), entry.getValue());
        }
        if (!flags.isEmpty()) {
            dressed.flags(ItemParsers.flags(flags));
        }
        // The dressed stack is converted back to Bukkit before the builder-based meta step runs.
        return meta(dressed.bukkit());
    }

    private ItemStack meta(ItemStack item) {
        ItemBuilder builder = ItemBuilder.wrap(item);
        ArmorTrimMaterial trimMaterial = ItemParsers.trimMaterial(this.trimMaterial);
        ArmorTrimPattern trimPattern = ItemParsers.trimPattern(this.trimPattern);
        if (trimMaterial != null && trimPattern != null) {
            builder.setArmorTrim(trimMaterial, trimPattern);
        }
        for (PotionEffect effect : ItemParsers.potionEffects(potionEffects)) {
            builder.addPotionEffect(effect, true);
        }
        if (!rgb.isEmpty()) {
            Color color = ItemParsers.color(rgb);
            if (color != null) builder.setColor(color);
        }
        return builder.build();
    }

    private static String color(String value) {
        // Null becomes an empty string; otherwise the text is converted to the legacy color
        // format.
        return value == null ? "" : RichTextConverter.toLegacyText(value);
    }

    private static List<String> colored(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(color(line));
        return out;
    }

    @Override
    public RichItem clone() {
        // Builds a fresh instance instead of calling super.clone, so each list gets a new
        // ArrayList while the immutable strings are shared.
        RichItem copy = new RichItem();
        copy.material = material == null ? null : material.clone();
        copy.itemData = itemData;
        copy.displayName = displayName;
        copy.lore = new ArrayList<>(lore);
        copy.amount = amount;
        copy.modelData = modelData;
        copy.itemModel = itemModel;
        copy.glow = glow;
        copy.tooltipStyle = tooltipStyle;
        copy.enchants = new ArrayList<>(enchants);
        copy.flags = new ArrayList<>(flags);
        copy.trimMaterial = trimMaterial;
        copy.trimPattern = trimPattern;
        copy.potionEffects = new ArrayList<>(potionEffects);
        copy.rgb = rgb;
        return copy;
    }
}
