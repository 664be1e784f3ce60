/*
 * Builds a five-row editor screen for the extra visual properties of a shop item: color, item
 * flags, banner patterns, enchants, model, tooltip style, glint, potion effects, spawner type and
 * armor trim. onPrepare places one editable component per property, and each value-change callback
 * writes into the ItemProperties object and then calls changed. changed invalidates the owner and
 * the properties, reports the edit and saves the owning category. Several fields show an error
 * when the item's material cannot carry the property, or when ItemMeta lacks a newer setter;
 * hasMethod probes for those setters once, when the class loads.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimMaterial;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimPattern;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemParsers;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.lib.xseries.XItemFlag;
import com.norsavo.phoenixshop.lib.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.ItemProperties;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EditorItemPropertiesLayout extends EditorFacade.EditorLayout {
    /**
     * Probed once per class load. The glint and tooltip flags feed addError as fixed booleans, and
     * the model flag picks the model field's description key and decides whether applyModel
     * accepts item model keys.
     */
    private static final boolean GLINT_OVERRIDE_SUPPORTED = hasMethod("setEnchantmentGlintOverride", Boolean.class);
    private static final boolean TOOLTIP_STYLE_SUPPORTED = hasMethod("setTooltipStyle", NamespacedKey.class);
    private static final boolean ITEM_MODEL_SUPPORTED = hasMethod("setItemModel", NamespacedKey.class);

    private final Shop model;
    private final ShopItem owner;
    /**
     * The same object as owner when the four-argument constructor is used, otherwise a separate
     * properties holder belonging to owner.
     */
    private final ItemProperties item;

    /**
     * Edits the shop item's own properties by passing it as both owner and item.
     */
    public EditorItemPropertiesLayout(PhoenixShop shop, Shop model, ShopItem owner, ContainerLayout parent) {
        this(shop, model, owner, owner, parent);
    }

    public EditorItemPropertiesLayout(PhoenixShop shop, Shop model, ShopItem owner, ItemProperties item,
                                      ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.item-properties", "%item%", owner.getIdentifier()), parent);
        this.model = model;
        this.owner = owner;
        this.item = item;
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Captured once per prepare. All the type-based error suppliers below test this snapshot,
        // so a material change made elsewhere shows up only after onPrepare runs again.
        Material type = this.item.build().getType();

        // The color validator accepts blank input, which clears the color, or text that
        // ItemParsers.color can parse. Right-click writes an empty string through safeSetValue,
        // which also passes the validator.
        this.addComponent(view, new EditableString(SlotCompound.from(3, 2), createData(XMaterial.LEATHER_CHESTPLATE,
                title("item-properties", "rgb"), this.description("item-properties", "rgb")),
                this.label("color"), this.item.getRgb())
                .setFormatter(value -> value == null || value.isEmpty() ? Translatable.key("labels.none") : Translatable.literal(value))
                .addValidator(input -> input.trim().isEmpty() || ItemParsers.color(input) != null,
                Translatable.key("editor.item-properties.errors.not-a-color"))
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, this.label("color")),
                (editable, context) -> editable.safeSetValue(context.getContainerView(), "", true))
                .setOnValueChange(value -> {
                    // Null becomes an empty string and other values are trimmed, so this callback
                    // never stores null.
                    this.item.setRgb(value == null ? "" : value.trim());
                    this.changed(view, "rgb", value);
                })
                .addError(() -> !supportsColor(type), Translatable.key("editor.item-properties.errors.no-color")));

        // Every XItemFlag is offered. The first constant is only the popup's starting selection
        // and is never written to the item by itself.
        List<XItemFlag> allFlags = Arrays.asList(XItemFlag.values());
        this.addComponent(view, new EditablePopupList<XItemFlag>(SlotCompound.from(4, 2),
                createData(XMaterial.SHIELD, title("item-properties", "flags"),
                        this.description("item-properties", "flags")), this.label("flag"), allFlags, allFlags.get(0)) {
            @Override
            public List<String> getRenderDisplay(RenderViewContext context) {
                // The lore lists the flags stored on the item, from flagLines, rather than the
                // popup's current selection.
                return EditorItemPropertiesLayout.this.flagLines();
            }
        }.setParser(flag -> new EditablePopupList.ListItem<>(flag, XMaterial.PAPER,
                StringUtil.humanize(flag.name()), Lists.newArrayList()))
                .setOnValueChange(flag -> {
                    if (flag == null) {
                        return;
                    }
                    // Selecting a flag toggles it on or off
                    List<String> flags = new ArrayList<>(this.item.getFlags());
                    // Matching trims each stored line and ignores case, so a stored " hide_x"
                    // matches flag HIDE_X. Every matching entry is removed, and the flag is added
                    // only when nothing matched, which turns the flag off or on.
                    if (!flags.removeIf(line -> line.trim().equalsIgnoreCase(flag.name()))) {
                        flags.add(flag.name());
                    }
                    this.item.setFlags(flags);
                    this.changed(view, "flags", String.join(", ", flags));
                }));

        // Patterns are free text. The error shows unless the material name ends with _BANNER or
        // the material is SHIELD. The initial list is a copy, so the component never edits the
        // item's list in place.
        this.addComponent(view, new EditableStringList(SlotCompound.from(5, 2), createData(XMaterial.WHITE_BANNER,
                title("item-properties", "banner-patterns"), this.description("item-properties", "banner-patterns")),
                this.label("pattern"), new ArrayList<>(this.item.getBannerPatterns()))
                .setOnValueChange(value -> {
                    // A fresh copy is stored, so the item and the component never share one list.
                    this.item.setBannerPatterns(new ArrayList<>(value));
                    this.changed(view, "banner-patterns", String.join(", ", value));
                })
                .addError(() -> !type.name().endsWith("_BANNER") && type != Material.SHIELD,
                        Translatable.key("editor.item-properties.errors.not-a-banner")));

        // Enchant lines are stored as typed, with no check against the material.
        this.addComponent(view, new EditableStringList(SlotCompound.from(6, 2), createData(XMaterial.ENCHANTING_TABLE,
                title("item-properties", "enchants"), this.description("item-properties", "enchants")),
                this.label("enchant"), new ArrayList<>(this.item.getEnchants()))
                .setOnValueChange(value -> {
                    this.item.setEnchants(new ArrayList<>(value));
                    this.changed(view, "enchants", String.join(", ", value));
                }));

        // One text field covers both custom model data and item model keys. Its starting text
        // comes from modelValue and its meaning is decided by applyModel.
        this.addComponent(view, new EditableString(SlotCompound.from(7, 2), createData(XMaterial.RABBIT_FOOT,
                title("item-properties", "model"), this.description("item-properties",
                ITEM_MODEL_SUPPORTED ? "model" : "model-data")), this.label("value"), this.modelValue())
                .setFormatter(value -> value == null || value.isEmpty() ? Translatable.key("labels.none") : Translatable.literal(value))
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, this.label("model data")),
                (editable, context) -> editable.safeSetValue(context.getContainerView(), "", true))
                .setOnValueChange(value -> {
                    // Null is treated as empty, which clears both model data and the item model.
                    this.applyModel(value == null ? "" : value.trim());
                    this.changed(view, "model", value);
                }));

        // The unsupported-version error here is a constant fixed at class load, unlike the type
        // checks, which are suppliers.
        this.addComponent(view, new EditableString(SlotCompound.from(3, 3), createData(XMaterial.NAME_TAG,
                title("item-properties", "tooltip-style"), this.description("item-properties", "tooltip-style")),
                this.label("tooltip style"), this.item.getTooltipStyle())
                .setFormatter(value -> value == null || value.isEmpty() ? Translatable.key("labels.none") : Translatable.literal(value))
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, this.label("tooltip style")),
                (editable, context) -> editable.safeSetValue(context.getContainerView(), "", true))
                .setOnValueChange(value -> {
                    this.item.setTooltipStyle(value == null ? "" : value.trim());
                    this.changed(view, "tooltip-style", value);
                })
                .addError(!TOOLTIP_STYLE_SUPPORTED, Translatable.key("editor.item-properties.errors.unsupported-version")));

        // Shows the same fixed unsupported-version error as the tooltip field when ItemMeta has no
        // setEnchantmentGlintOverride(Boolean).
        this.addComponent(view, new EditableBoolean(SlotCompound.from(4, 3), createData(XMaterial.GLOWSTONE_DUST,
                title("item-properties", "glint"), this.description("item-properties", "glint")),
                this.label("enabled"), this.item.isGlow())
                .setOnValueChange(value -> {
                    this.item.setGlow(value);
                    this.changed(view, "glint", value);
                })
                .addError(!GLINT_OVERRIDE_SUPPORTED, Translatable.key("editor.item-properties.errors.unsupported-version")));

        // The error shows unless supportsPotionEffects accepts the snapshot material.
        this.addComponent(view, new EditableStringList(SlotCompound.from(5, 3), createData(XMaterial.POTION,
                title("item-properties", "potion-effects"), this.description("item-properties", "potion-effects")),
                this.label("effect"), new ArrayList<>(this.item.getPotionEffects()))
                .setOnValueChange(value -> {
                    this.item.setPotionEffects(new ArrayList<>(value));
                    this.changed(view, "potion-effects", String.join(", ", value));
                })
                .addError(() -> !supportsPotionEffects(type),
                        Translatable.key("editor.item-properties.errors.no-potion-effects")));

        // Built once. The spawner field's starting type and its isSpawner check both use this
        // stack, not later edits.
        ItemStack built = this.item.build();
        this.addComponent(view, new SpawnerTypeField(SlotCompound.from(8, 2),
                createData(XMaterial.SPAWNER, title("item-properties", "spawner-type"),
                        this.description("item-properties", "spawner-type")),
                this.label("spawner type"), ShopItem.spawnedType(built), () -> ShopItem.isSpawner(built))
                .setOnValueChange(spawned -> {
                    // Stores the enum constant's name, or an empty string when the value is
                    // cleared.
                    this.item.setSpawnerType(spawned == null ? "" : spawned.name());
                    this.changed(view, "spawner-type", spawned);
                }));

        // trimMaterial may return null for an unset or unknown name. The first constant is then
        // only the displayed starting choice, and nothing is stored until the value changes.
        ArmorTrimMaterial trimMaterial = ItemParsers.trimMaterial(this.item.getTrimMaterial());
        this.addComponent(view, new EditablePopupList<ArmorTrimMaterial>(SlotCompound.from(6, 3),
                createData(XMaterial.NETHERITE_INGOT, title("item-properties", "trim-material"),
                        this.description("item-properties", "trim-material")),
                this.label("trim material"), Arrays.asList(ArmorTrimMaterial.values()),
                trimMaterial == null ? ArmorTrimMaterial.values()[0] : trimMaterial)
                .setParser(material -> new EditablePopupList.ListItem<>(material, trimMaterialIcon(material),
                        StringUtil.humanize(material.name()), Lists.newArrayList()))
                .setFilterable(false)
                .setOnValueChange(value -> {
                    // Right-click sets the value to null, which this callback stores as an empty
                    // string.
                    this.item.setTrimMaterial(value == null ? "" : value.name());
                    this.changed(view, "trim-material", value);
                })
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, this.label("trim material")),
                (editable, context) -> editable.safeSetValue(context.getContainerView(), null, true))
                .addError(() -> !isArmor(type), Translatable.key("editor.item-properties.errors.not-armor")));

        // Same fallback as the trim material: a null parse shows the first pattern without storing
        // it.
        ArmorTrimPattern trimPattern = ItemParsers.trimPattern(this.item.getTrimPattern());
        this.addComponent(view, new EditablePopupList<ArmorTrimPattern>(SlotCompound.from(7, 3),
                createData(XMaterial.SMITHING_TABLE, title("item-properties", "trim-pattern"),
                        this.description("item-properties", "trim-pattern")),
                this.label("trim pattern"), Arrays.asList(ArmorTrimPattern.values()),
                trimPattern == null ? ArmorTrimPattern.values()[0] : trimPattern)
                .setParser(pattern -> new EditablePopupList.ListItem<>(pattern, trimPatternIcon(pattern),
                        StringUtil.humanize(pattern.name()), Lists.newArrayList()))
                .setFilterable(false)
                .setOnValueChange(value -> {
                    this.item.setTrimPattern(value == null ? "" : value.name());
                    this.changed(view, "trim-pattern", value);
                })
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, this.label("trim pattern")),
                (editable, context) -> editable.safeSetValue(context.getContainerView(), null, true))
                .addError(() -> !isArmor(type), Translatable.key("editor.item-properties.errors.not-armor")));
    }

    /**
     * Numeric input sets custom model data; anything else is taken as an item model key where supported.
     */
    private void applyModel(String value) {
        // Empty input clears both, so neither the model data nor the item model stays behind.
        if (value.isEmpty()) {
            this.item.setModelData(0);
            this.item.setItemModel("");
            return;
        }

        try {
            // Numeric text wins and clears the model key. For example, "42" stores 42 and "-5"
            // stores 0. Text too large for an int, such as "99999999999", throws and is handled as
            // a model key below.
            this.item.setModelData(Math.max(0, Integer.parseInt(value)));
            this.item.setItemModel("");
        } catch (NumberFormatException ex) {
            // On servers without setItemModel, non-numeric text changes nothing, so the previous
            // model data and model key stay as they were.
            if (ITEM_MODEL_SUPPORTED) {
                this.item.setItemModel(value);
                this.item.setModelData(0);
            }
        }
    }

    /**
     * A non-empty model key takes priority. Model data of 0 or less is shown as empty, matching
     * the value applyModel stores when clearing.
     */
    private String modelValue() {
        if (!this.item.getItemModel().isEmpty()) {
            return this.item.getItemModel();
        }
        return this.item.getModelData() > 0 ? String.valueOf(this.item.getModelData()) : "";
    }

    /**
     * Translations.t returns several lines. The header comes first, then either the "none" lines
     * or one entry per stored flag, trimmed and upper-cased with the English locale.
     */
    private List<String> flagLines() {
        List<String> lines = new ArrayList<>(Arrays.asList(Translations.t("editor.item-properties.flags.current")));
        if (this.item.getFlags().isEmpty()) {
            lines.addAll(Arrays.asList(Translations.t("editor.item-properties.flags.none")));
            return lines;
        }
        for (String flag : this.item.getFlags()) {
            lines.addAll(Arrays.asList(Translations.t("editor.item-properties.flags.entry",
                    "%flag%", flag.trim().toUpperCase(Locale.ENGLISH))));
        }
        return lines;
    }

    /**
     * Invalidation happens before edited and save run. When the owner is in no category, category
     * is null: edited receives a null category id and save is called with null.
     */
    private void changed(ContainerView view, String change, Object value) {
        Category category = this.model.getCategoryOf(this.owner);
        this.owner.invalidate();
        this.item.invalidate();
        this.edited(view, this.model.getIdentifier(), category == null ? null : category.getIdentifier(),
                this.owner.getIdentifier(), change, value);
        this.shop.getShopsManager().save(category);
    }

    // Probes ItemMeta for a setter that only newer server versions provide
    private static boolean hasMethod(String name, Class<?> parameter) {
        try {
            ItemMeta.class.getMethod(name, parameter);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Decided by material name. This covers every LEATHER_ item, every material whose name
     * contains POTION, tipped arrows, firework stars and filled maps.
     */
    private static boolean supportsColor(Material type) {
        String name = type.name();
        return name.startsWith("LEATHER_") || name.contains("POTION") || type == Material.TIPPED_ARROW
                || name.equals("FIREWORK_STAR") || name.equals("FILLED_MAP");
    }

    private static boolean supportsPotionEffects(Material type) {
        return type.name().contains("POTION") || type == Material.TIPPED_ARROW;
    }

    /**
     * Suffix match on the name, so TURTLE_HELMET counts as armor but anything without one of these
     * four suffixes does not.
     */
    private static boolean isArmor(Material type) {
        String name = type.name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }

    /**
     * Picks a popup icon per trim material. RESIN uses or to fall back to HONEYCOMB, and any
     * constant not listed gets IRON_INGOT.
     */
    private static XMaterial trimMaterialIcon(ArmorTrimMaterial material) {
        switch (material) {
            case QUARTZ: return XMaterial.QUARTZ;
            case NETHERITE: return XMaterial.NETHERITE_INGOT;
            case REDSTONE: return XMaterial.REDSTONE;
            case COPPER: return XMaterial.COPPER_INGOT;
            case GOLD: return XMaterial.GOLD_INGOT;
            case EMERALD: return XMaterial.EMERALD;
            case DIAMOND: return XMaterial.DIAMOND;
            case LAPIS: return XMaterial.LAPIS_LAZULI;
            case AMETHYST: return XMaterial.AMETHYST_SHARD;
            case RESIN: return XMaterial.RESIN_CLUMP.or(XMaterial.HONEYCOMB);
            default: return XMaterial.IRON_INGOT;
        }
    }

    /**
     * The icon name is derived from the pattern: pattern X looks up
     * X_ARMOR_TRIM_SMITHING_TEMPLATE. PAPER is used when that name has no match or the server does
     * not support the template.
     */
    private static XMaterial trimPatternIcon(ArmorTrimPattern pattern) {
        XMaterial template = XMaterial.matchXMaterial(pattern.name() + "_ARMOR_TRIM_SMITHING_TEMPLATE")
                .orElse(XMaterial.PAPER);
        return template.isSupported() ? template : XMaterial.PAPER;
    }
}
