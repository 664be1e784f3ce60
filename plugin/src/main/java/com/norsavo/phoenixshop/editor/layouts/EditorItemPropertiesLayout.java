/*
 * Builds a five-row editor view in which each component edits one visual property of a shop item's
 * ItemProperties: colour, item flags, banner patterns, enchants, model, tooltip style, glint,
 * potion effects, spawner type and armor trim. onPrepare reads the current values into the
 * components. Their value-change callbacks write the new value back to the properties object and
 * then call changed, which invalidates the owner and the properties, reports the edit and saves
 * the owner's category. Static flags, probed once by reflection on ItemMeta, decide how the
 * version-dependent fields behave. Material checks on the built item decide which other fields
 * show a not-applicable error.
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
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemParsers;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.ItemProperties;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EditorItemPropertiesLayout extends EditorFacade.EditorLayout {

    /**
     * Each flag is set once, when the class loads, by looking for the setter on the running
     * server's ItemMeta. When it is false, tooltip style and glint show an unsupported-version
     * error, and the model field accepts numeric model data only.
     */
    static final boolean GLINT_OVERRIDE_SUPPORTED = hasMethod("setEnchantmentGlintOverride", Boolean.class);
    private static final boolean TOOLTIP_STYLE_SUPPORTED = hasMethod("setTooltipStyle", org.bukkit.NamespacedKey.class);
    private static final boolean ITEM_MODEL_SUPPORTED = hasMethod("setItemModel", org.bukkit.NamespacedKey.class);

    private final Shop model;
    private final ShopItem owner;
    private final ItemProperties item;

    /**
     * Edits the shop item's own properties: the owner itself is passed as the ItemProperties, so
     * the title and the edited values come from the same object.
     */
    public EditorItemPropertiesLayout(PhoenixShop shop, Shop model, ShopItem owner, ContainerLayout parent) {
        this(shop, model, owner, owner, parent);
    }

    /**
     * The item may differ from the owner. The title and the category lookup in changed use the
     * owner, while all reads and writes go to the item.
     */
    public EditorItemPropertiesLayout(PhoenixShop shop, Shop model, ShopItem owner, ItemProperties item, ContainerLayout parent) {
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
        // The material is read once from a built item. The not-applicable error checks below keep
        // using this material until onPrepare runs again, even if later edits change it.
        Material type = item.build().getType();
        addComponent(view, new EditableString(
                SlotCompound.from(3, 2), createData(Material.LEATHER_CHESTPLATE,
                title("item-properties", "rgb"), description("item-properties", "rgb")),
                label("color"), item.getRgb())
                .setFormatter(value -> value == null || value.isEmpty() ? Translatable.key("labels.none") : Translatable.literal(value))
                .addValidator(input -> input.trim().isEmpty() || ItemParsers.color(input) != null,
                        Translatable.key("editor.item-properties.errors.not-a-color"))
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, label("color")),
                        (component, context) -> component.safeSetValue(context.getContainerView(), "", true))
                .setOnValueChange(value -> {
                    // Null becomes an empty string and other values are stored trimmed.
                    // Right-click remove sets the empty string, which the formatter shows as none.
                    item.setRgb(value == null ? "" : value.trim());
                    changed(view, "rgb", value);
                })
                .addError(() -> !supportsColor(type), Translatable.key("editor.item-properties.errors.no-color")));
        // Every ItemFlag constant of the running server is offered. The first one is only the
        // initial selection, because picking a flag toggles it rather than replacing a value.
        List<ItemFlag> flags = Arrays.asList(ItemFlag.values());
        addComponent(view, new EditablePopupList<ItemFlag>(
                SlotCompound.from(4, 2), createData(Material.SHIELD,
                title("item-properties", "flags"), description("item-properties", "flags")),
                label("flag"), flags, flags.get(0)) {
            @Override
            public List<String> getRenderDisplay(RenderViewContext context) {
                // Lists the flags currently stored on the item instead of the last picked
                // constant, because the pick only triggers a toggle.
                return flagLines();
            }
        }
                .setParser(flag -> new EditablePopupList.ListItem<>(flag, new ItemStack(Material.PAPER), StringUtil.humanize(flag.name()), Lists.newArrayList()))
                .setOnValueChange(flag -> {
                    // A null pick has no flag to toggle, so nothing is stored, reported or saved.
                    if (flag == null) {
                        return;
                    }

                    // Toggle: every stored entry that matches the picked flag, after trimming and
                    // ignoring case, is removed; if none matched, the constant name is appended.
                    // For example, stored [" hide_enchants"] plus a pick of HIDE_ENCHANTS leaves
                    // an empty list, and picking it again stores ["HIDE_ENCHANTS"].
                    List<String> active = new ArrayList<>(item.getFlags());

                    if (!active.removeIf(line -> line.trim().equalsIgnoreCase(flag.name()))) {
                        active.add(flag.name());
                    }

                    item.setFlags(active);
                    changed(view, "flags", String.join(", ", active));
                }));
        // Edits a copy of the stored list. The error flags any material whose name does not end in
        // _BANNER, with the shield as the only exception.
        addComponent(view, new EditableStringList(
                SlotCompound.from(5, 2), createData(Material.WHITE_BANNER,
                title("item-properties", "banner-patterns"),
                description("item-properties", "banner-patterns")),
                label("pattern"), new ArrayList<>(item.getBannerPatterns()))
                .setOnValueChange(value -> {
                    // Stores a fresh copy, so the item and the component do not share one list.
                    item.setBannerPatterns(new ArrayList<>(value));
                    changed(view, "banner-patterns", String.join(", ", value));
                })
                .addError(() -> !type.name().endsWith("_BANNER") && type != Material.SHIELD,
                        Translatable.key("editor.item-properties.errors.not-a-banner")));
        addComponent(view, new EditableStringList(
                SlotCompound.from(6, 2), createData(Material.ENCHANTING_TABLE,
                title("item-properties", "enchants"), description("item-properties", "enchants")),
                label("enchant"), new ArrayList<>(item.getEnchants()))
                .setOnValueChange(value -> {
                    item.setEnchants(new ArrayList<>(value));
                    changed(view, "enchants", String.join(", ", value));
                }));
        // One field covers both numeric custom model data and item model keys; its help text
        // mentions only model data when setItemModel is missing. The shown value comes from
        // modelValue and input is routed by applyModel.
        addComponent(view, new EditableString(
                SlotCompound.from(7, 2), createData(Material.RABBIT_FOOT,
                title("item-properties", "model"), description("item-properties", ITEM_MODEL_SUPPORTED ? "model" : "model-data")),
                label("value"), modelValue())
                .setFormatter(value -> value == null || value.isEmpty() ? Translatable.key("labels.none") : Translatable.literal(value))
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, label("model data")),
                        (component, context) -> component.safeSetValue(context.getContainerView(), "", true))
                .setOnValueChange(value -> {
                    // Null becomes empty, which applyModel treats as clearing both model data and
                    // item model.
                    applyModel(value == null ? "" : value.trim());
                    changed(view, "model", value);
                }));
        // Support here is a class-wide constant rather than a per-material check, so this error is
        // either always shown or never shown.
        addComponent(view, new EditableString(
                SlotCompound.from(3, 3), createData(Material.NAME_TAG,
                title("item-properties", "tooltip-style"), description("item-properties", "tooltip-style")),
                label("tooltip style"), item.getTooltipStyle())
                .setFormatter(value -> value == null || value.isEmpty() ? Translatable.key("labels.none") : Translatable.literal(value))
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, label("tooltip style")),
                        (component, context) -> component.safeSetValue(context.getContainerView(), "", true))
                .setOnValueChange(value -> {
                    item.setTooltipStyle(value == null ? "" : value.trim());
                    changed(view, "tooltip-style", value);
                })
                .addError(!TOOLTIP_STYLE_SUPPORTED, Translatable.key("editor.item-properties.errors.unsupported-version")));
        addComponent(view, new EditableBoolean(
                SlotCompound.from(4, 3), createData(Material.GLOWSTONE_DUST,
                title("item-properties", "glint"), description("item-properties", "glint")),
                label("enabled"), item.isGlow())
                .setOnValueChange(value -> {
                    item.setGlow(value);
                    changed(view, "glint", value);
                })
                .addError(!GLINT_OVERRIDE_SUPPORTED, Translatable.key("editor.item-properties.errors.unsupported-version")));
        addComponent(view, new EditableStringList(
                SlotCompound.from(5, 3), createData(Material.POTION,
                title("item-properties", "potion-effects"), description("item-properties", "potion-effects")),
                label("effect"), new ArrayList<>(item.getPotionEffects()))
                .setOnValueChange(value -> {
                    item.setPotionEffects(new ArrayList<>(value));
                    changed(view, "potion-effects", String.join(", ", value));
                })
                .addError(() -> !supportsPotionEffects(type), Translatable.key("editor.item-properties.errors.no-potion-effects")));
        // Built again so that spawnedType and the isSpawner supplier both read this one snapshot;
        // the supplier keeps using it until the view is prepared again.
        ItemStack built = item.build();
        addComponent(view, new SpawnerTypeField(
                SlotCompound.from(8, 2), createData(Material.SPAWNER,
                title("item-properties", "spawner-type"), description("item-properties", "spawner-type")),
                label("spawner type"), ShopItem.spawnedType(built), () -> ShopItem.isSpawner(built))
                .setOnValueChange(spawned -> {
                    // Stores the constant name of the chosen type, or an empty string when none is
                    // chosen.
                    item.setSpawnerType(spawned == null ? "" : spawned.name());
                    changed(view, "spawner-type", spawned);
                }));
        // A stored name that ItemParsers cannot map gives null, and the list then starts on the
        // first constant.
        com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimMaterial trimMaterial =
                ItemParsers.trimMaterial(item.getTrimMaterial());
        addComponent(view, new EditablePopupList<com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimMaterial>(
                SlotCompound.from(6, 3), createData(Material.NETHERITE_INGOT,
                title("item-properties", "trim-material"), description("item-properties", "trim-material")),
                label("trim material"),
                Arrays.asList(com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimMaterial.values()),
                trimMaterial != null ? trimMaterial : com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimMaterial.values()[0])
                .setParser(value -> new EditablePopupList.ListItem<>(value, new ItemStack(trimMaterialIcon(value)), StringUtil.humanize(value.name()), Lists.newArrayList()))
                .setFilterable(false)
                .setOnValueChange(value -> {
                    // Right-click remove sets null, which is stored as an empty name.
                    item.setTrimMaterial(value == null ? "" : value.name());
                    changed(view, "trim-material", value);
                })
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, label("trim material")),
                        (component, context) -> component.safeSetValue(context.getContainerView(), null, true))
                .addError(() -> !isArmor(type), Translatable.key("editor.item-properties.errors.not-armor")));

        // A stored pattern name that ItemParsers cannot map gives null, and the list then starts
        // on the first constant, as the trim material list does.
        com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimPattern trimPattern =
                ItemParsers.trimPattern(item.getTrimPattern());
        addComponent(view, new EditablePopupList<com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimPattern>(
                SlotCompound.from(7, 3), createData(Material.SMITHING_TABLE,
                title("item-properties", "trim-pattern"), description("item-properties", "trim-pattern")),
                label("trim pattern"),
                Arrays.asList(com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimPattern.values()),
                trimPattern != null ? trimPattern : com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimPattern.values()[0])
                .setParser(value -> new EditablePopupList.ListItem<>(value, new ItemStack(trimPatternIcon(value)), StringUtil.humanize(value.name()), Lists.newArrayList()))
                .setFilterable(false)
                .setOnValueChange(value -> {
                    item.setTrimPattern(value == null ? "" : value.name());
                    changed(view, "trim-pattern", value);
                })
                .setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, label("trim pattern")),
                        (component, context) -> component.safeSetValue(context.getContainerView(), null, true))
                .addError(() -> !isArmor(type), Translatable.key("editor.item-properties.errors.not-armor")));
    }

    /**
     * Only one of model data and item model is set at a time. Empty input clears both. A number
     * goes to model data, with negatives clamped to 0, and clears the item model. Any other input
     * becomes the item model key and clears model data; without setItemModel support it leaves
     * both unchanged. A number too large for int, such as 3000000000, fails parseInt and is
     * treated as a key.
     */
    private void applyModel(String value) {
        if (value.isEmpty()) {
            item.setModelData(0);
            item.setItemModel("");
            return;
        }

        try {
            item.setModelData(Math.max(0, Integer.parseInt(value)));
            item.setItemModel("");
        } catch (NumberFormatException ex) {
            if (ITEM_MODEL_SUPPORTED) {
                item.setItemModel(value);
                item.setModelData(0);
            }
        }
    }

    /**
     * Mirrors applyModel: a non-empty item model wins, then model data above 0 as text, otherwise
     * empty. Model data 0 therefore reads as none.
     */
    private String modelValue() {
        if (!item.getItemModel().isEmpty()) {
            return item.getItemModel();
        }

        return item.getModelData() > 0 ? String.valueOf(item.getModelData()) : "";
    }

    private List<String> flagLines() {
        // Translations return arrays of lines, so the header, the empty-state text and each entry
        // may add several lines. Entries are trimmed and upper-cased with the English locale, so a
        // stored " hide_dye" is listed as HIDE_DYE.
        List<String> lines = new ArrayList<>(Arrays.asList(Translations.t("editor.item-properties.flags.current")));

        if (item.getFlags().isEmpty()) {
            lines.addAll(Arrays.asList(Translations.t("editor.item-properties.flags.none")));
            return lines;
        }

        for (String flag : item.getFlags()) {
            lines.addAll(Arrays.asList(Translations.t(
                    "editor.item-properties.flags.entry", "%flag%", flag.trim().toUpperCase(Locale.ENGLISH))));
        }

        return lines;
    }

    private void changed(ContainerView view, String change, Object value) {
        // Both the owner and the item are invalidated because they can be different objects; with
        // the four-argument constructor the same object is invalidated twice. A missing category
        // is reported as a null identifier and is still passed to save.
        Category category = model.getCategoryOf(owner);
        owner.invalidate();
        item.invalidate();
        edited(view, model.getIdentifier(), category == null ? null : category.getIdentifier(), owner.getIdentifier(), change, value);
        shop.getShopsManager().save(category);
    }

    /**
     * Looks for a public ItemMeta method that takes exactly this parameter type. Any exception,
     * including NoSuchMethodException, counts as unsupported.
     */
    private static boolean hasMethod(String name, Class<?> parameter) {
        try {
            ItemMeta.class.getMethod(name, parameter);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Matches by name, so every LEATHER_ piece and every material whose name contains POTION
     * qualifies without listing constants. Firework star and filled map must match their names
     * exactly.
     */
    private static boolean supportsColor(Material type) {
        String name = type.name();
        return name.startsWith("LEATHER_")
                || name.contains("POTION")
                || type == Material.TIPPED_ARROW
                || name.equals("FIREWORK_STAR")
                || name.equals("FILLED_MAP");
    }

    /**
     * Potion materials by name plus tipped arrows. This is a subset of supportsColor, which also
     * allows leather, firework stars and filled maps.
     */
    private static boolean supportsPotionEffects(Material type) {
        return type.name().contains("POTION") || type == Material.TIPPED_ARROW;
    }

    /**
     * Suffix match on the material name, so TURTLE_HELMET counts as armor and ELYTRA does not.
     */
    private static boolean isArmor(Material type) {
        String name = type.name();
        return name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS");
    }

    /**
     * Maps each trim material to an icon. RESIN uses RESIN_CLUMP where the server has it and
     * honeycomb otherwise, and any constant not listed falls back to an iron ingot.
     */
    private static Material trimMaterialIcon(com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimMaterial material) {
        switch (material) {
            case QUARTZ: return Material.QUARTZ;
            case NETHERITE: return Material.NETHERITE_INGOT;
            case REDSTONE: return Material.REDSTONE;
            case COPPER: return Material.COPPER_INGOT;
            case GOLD: return Material.GOLD_INGOT;
            case EMERALD: return Material.EMERALD;
            case DIAMOND: return Material.DIAMOND;
            case LAPIS: return Material.LAPIS_LAZULI;
            case AMETHYST: return Material.AMETHYST_SHARD;
            case RESIN: return Materials.orElse("RESIN_CLUMP", Material.HONEYCOMB);
            default: return Material.IRON_INGOT;
        }
    }

    private static Material trimPatternIcon(com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimPattern pattern) {
        // The icon is the matching smithing template; for example, a pattern named COAST looks up
        // COAST_ARMOR_TRIM_SMITHING_TEMPLATE. An unknown name, or a material that is not an item,
        // falls back to paper.
        Material template = Materials.match(pattern.name() + "_ARMOR_TRIM_SMITHING_TEMPLATE").orElse(Material.PAPER);

        return template.isItem() ? template : Material.PAPER;
    }
}
