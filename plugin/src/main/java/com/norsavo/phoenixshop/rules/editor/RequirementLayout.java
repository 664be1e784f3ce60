/*
 * Builds a five-row chest editor for one requirement and picks which fields to place from the
 * requirement's current type, using the RequirementTypes predicates. onPrepare lays out the scope,
 * deny-action, type and negate controls and then the fields for that type; each control writes
 * straight into the shared Requirement and then runs onChange. Picking a new type reopens the
 * screen so the set of fields is rebuilt, and dropping an item into the material slot reopens it
 * through the scheduler. Several value getters write a default and run onChange when the stored
 * value is missing or not offered, so building the screen can itself report a change.
 */
package com.norsavo.phoenixshop.rules.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ItemSlotField;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionListComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.DisplayableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.managers.shop.requirements.RequirementScope;
import com.norsavo.phoenixshop.rules.Actions;
import com.norsavo.phoenixshop.rules.RequirementChecks;
import com.norsavo.phoenixshop.rules.WorldGuardRegions;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Materials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Typed editor for one rule {@link Requirement}; the fields shown depend on the
 * requirement's type, and every change is reported through {@code onChange}.
 */
public class RequirementLayout extends EditorFacade.EditorLayout {
    /**
     * Edited in place: every setter call below changes this object, and the caller learns of it
     * only through onChange.
     */
    private final Requirement requirement;
    /**
     * Runs after each write to the requirement, including defaults that are filled in while the
     * screen is being built.
     */
    private final Runnable onChange;
    /**
     * Type names that the type selector offers; type() reads the first entry, so this list must
     * not be empty.
     */
    private final List<String> types;
    /**
     * When false, a filler pane takes the place of the applies-to selector.
     */
    private final boolean scoped;

    /**
     * Uses the item type list, which drops region when WorldGuard is not enabled, and shows the
     * scope selector.
     */
    public RequirementLayout(PhoenixShop plugin, String itemName, Requirement requirement, Runnable onChange, ContainerLayout parent) {
        this(plugin, itemName, requirement, onChange, RequirementTypes.items(), true, parent);
    }

    public RequirementLayout(PhoenixShop plugin, String itemName, Requirement requirement, Runnable onChange,
                             List<String> types, boolean scoped, ContainerLayout parent) {
        super(plugin, Translatable.key("editor.titles.requirement", "%name%", itemName), parent);
        this.requirement = requirement;
        this.onChange = onChange;
        this.types = types;
        this.scoped = scoped;
    }

    @Override
    protected int rows() {
        // The controls placed here sit in rows 2 and 3, from column 3 to column 7.
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Column 3 of row 3 holds either the scope selector or a filler pane, never both.
        if (scoped) {
            addComponent(view, new EditableListSingleOption<>(
                    SlotCompound.from(3, 3),
                    createData(Material.HOPPER, title("requirement", "applies-to"), description("requirement", "applies-to")),
                    Arrays.asList(RequirementScope.values()), requirement.getAppliesTo())
                    .setItemFormatter(scope -> Translatable.literal(StringUtil.humanize(scope)))
                    .setOnOptionChange(value -> {
                        requirement.setAppliesTo(value);
                        onChange.run();
                    }));
        } else {
            addComponent(view, createComponent(SlotCompound.from(3, 3),
                    createData(Material.GRAY_STAINED_GLASS_PANE, Translatable.literal(""))));
        }

        // Deny actions sit at column 6 of row 3 and are edited as a list built from the Actions
        // builders; each edit replaces the whole stored list with the new one.
        addComponent(view, new ActionListComponent(
                SlotCompound.from(6, 3),
                createData(new ComplexMaterial(Material.PLAYER_HEAD,
                                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODEzZTMwNjJiYWNkYzlmNzEyOWNjYzQ4NTc3OWQ4Yjk1Y2FmYjY1ZWY0NTRjNmE1NDMxNzUyMjIxZTA0NDQ1ZiJ9fX0=")
                        .parseItem(), title("requirements", "deny-actions"), description("requirements", "deny-actions")),
                Actions.getBuilders(), requirement.getDenyActions()
        ).setOnValueChange(value -> {
            requirement.setDenyActions(value);
            onChange.run();
        }));

        // The shown option comes from type(), which gives an untyped requirement the first offered
        // type; a stored type not offered here is shown as the first one but kept.
        addComponent(view, new EditableListSingleOption<>(SlotCompound.from(3, 2),
                createData(Material.COMPARATOR, title("requirement", "type"), description("requirement", "type")), types, type())
                .setOnOptionChange(value -> {
                    // The chosen string is stored as it is; RequirementTypes matches it after
                    // trimming and lower-casing.
                    requirement.setType(value);
                    onChange.run();
                    // The visible fields depend on the type, so rebuild the screen.
                    open(view.getViewer());
                }));

        // type() ran while the type selector was built, so a null type has already become the
        // first offered type before these checks. Each uses* check matches a different single
        // type, so at most one of the blocks that share column 5 of row 2 runs.
        if (RequirementTypes.usesPermission(requirement)) {
            addComponent(view, field(view, Material.NAME_TAG, "permission", requirement.getPermission(), requirement::setPermission));
        }

        // Compare fills the whole row: input at column 5, operator at column 6 and output at
        // column 7. This is why the trailing filler skips those columns for this type.
        if (RequirementTypes.usesComparison(requirement)) {
            addComponent(view, field(view, Material.PAPER, "input", requirement.getInput(), requirement::setInput));
            addComponent(view, new EditableListSingleOption<>(SlotCompound.from(6, 2),
                    createData(Material.COMPARATOR, title("requirement", "operator"), description("requirement", "operator")),
                    RequirementTypes.OPERATORS, operator())
                    .setOnOptionChange(value -> {
                        requirement.setOperator(value);
                        onChange.run();
                    }));
            addComponent(view, fieldAt(view, SlotCompound.from(7, 2), Material.PAPER, "output", requirement.getOutput(), requirement::setOutput));
        }

        if (RequirementTypes.usesPlatform(requirement)) {
            addComponent(view, new EditableListSingleOption<>(SlotCompound.from(5, 2),
                    createData(Material.ENDER_EYE, title("requirement", "platform"), description("requirement", "platform")),
                    RequirementTypes.PLATFORMS, platform())
                    .setItemFormatter(value -> Translatable.literal(StringUtil.humanize(value)))
                    .setOnOptionChange(value -> {
                        requirement.setPlatform(value);
                        onChange.run();
                    }));
        }

        if (RequirementTypes.usesRegion(requirement)) {
            addComponent(view, regionField(view));
        }

        if (RequirementTypes.usesTime(requirement)) {
            // The validator accepts text only when RequirementChecks.timeRange returns a non-null
            // window for it.
            addComponent(view, field(view, Material.CLOCK, "time", requirement.getTime(), requirement::setTime)
                    .addValidator(text -> RequirementChecks.timeRange(text) != null, Translatable.key("editor.validation.not-a-time-window")));
        }

        if (RequirementTypes.usesPlaytime(requirement)) {
            // The playtime must parse to more than zero milliseconds, so text that
            // RequirementChecks reads as 0 is rejected.
            addComponent(view, field(view, Material.EXPERIENCE_BOTTLE, "playtime", requirement.getPlaytime(), requirement::setPlaytime)
                    .addValidator(text -> RequirementChecks.playtimeMillis(text) > 0, Translatable.key("editor.validation.not-a-playtime")));
        }

        // Negate is shown for every type, at column 5 of row 3.
        addComponent(view, new EditableBoolean(SlotCompound.from(5, 3),
                createData(Material.REDSTONE_TORCH, title("requirement", "negate"), description("requirement", "negate")),
                label("negate"), requirement.isNegate()).setOnValueChange(value -> {
            requirement.setNegate(value);
            onChange.run();
        }));

        if (RequirementTypes.usesWorld(requirement)) {
            // The options are the loaded worlds plus any stored name that is not loaded, so a
            // world that is absent now still shows and stays selected.
            addComponent(view, new EditableListSingleOption<>(SlotCompound.from(5, 2),
                    createData(Material.GRASS_BLOCK, title("requirement", "world"), description("requirement", "world")),
                    worlds(), world()).setOnOptionChange(value -> {
                requirement.setWorld(value);
                onChange.run();
            }));
        }

        if (RequirementTypes.usesGamemode(requirement)) {
            // The mode is stored by its enum name, for example SURVIVAL, and gamemode() matches it
            // without regard to case when reading it back.
            addComponent(view, new EditableListSingleOption<>(SlotCompound.from(5, 2),
                    createData(Material.DIAMOND_PICKAXE, title("requirement", "gamemode"), description("requirement", "gamemode")),
                    Arrays.asList(GameMode.values()), gamemode())
                    .setItemFormatter(mode -> Translatable.literal(StringUtil.humanize(mode)))
                    .setOnOptionChange(value -> {
                        requirement.setGamemode(value.name());
                        onChange.run();
                    }));
        }

        if (RequirementTypes.usesMaterial(requirement)) {
            // The material is set by dropping an item into the slot.
            ComplexMaterial selected = requirement.getMaterial() == null || requirement.getMaterial().isEmpty()
                    ? null : Materials.parse(requirement.getMaterial());
            // A null or empty stored material shows an empty air slot; otherwise Materials parses
            // it and the slot shows it as an item.
            addComponent(view, new ItemSlotField(SlotCompound.from(5, 2),
                    createData(Material.AIR, title("requirement", "material"), description("requirement", "material")),
                    selected == null ? new ItemStack(Material.AIR) : selected.parseItem())
                    .setOnValueChange(item -> {
                        // Taking the item out or dropping air leaves the stored material unchanged
                        // and skips the rebuild.
                        if (item == null || item.getType().isAir()) {
                            return;
                        }
                        ItemKey key = new ItemKeys(shop.getHookRegistry()).of(item);
                        // Items that the hook registry marks as custom are stored by their custom
                        // id, and all others by Materials.name.
                        requirement.setMaterial(key.isCustom() ? key.getId() : Materials.name(item));
                        onChange.run();
                        // Rebuild so the selected item shows.
                        shop.getScheduler().runSync(view.getViewer(), () -> open(view.getViewer()));
                    }));
            // The "display name" filter is a typed string, independent of holding an item.
            addComponent(view, fieldAt(view, SlotCompound.from(6, 2), Material.NAME_TAG, "name", requirement.getName(), requirement::setName));
            addComponent(view, new EditableBoolean(SlotCompound.from(7, 2),
                    createData(Material.CHEST, title("requirement", "whole-inventory"), description("requirement", "whole-inventory")),
                    label("whole inventory"), requirement.isWholeInventory()).setOnValueChange(value -> {
                requirement.setWholeInventory(value);
                onChange.run();
            }));
        }

        // Arguments are evaluated left to right, so enchantments() builds the option list before
        // enchantment() may write its default. That default is the list's first key, so it is
        // always among the options.
        if (RequirementTypes.usesEnchantment(requirement)) {
            // Search-and-click an enchantment instead of typing its key by hand.
            addComponent(view, new EditablePopupList<>(SlotCompound.from(5, 2),
                    createData(Material.ENCHANTED_BOOK, title("requirement", "enchantment"), description("requirement", "enchantment")),
                    label("enchant"), enchantments(), enchantment())
                    .setParser(key -> new EditablePopupList.ListItem<>(key, new ItemStack(Material.ENCHANTED_BOOK), StringUtil.humanize(key), Lists.newArrayList()))
                    .setFormatter(key -> Translatable.literal(StringUtil.humanize(key)))
                    .setOnValueChange(value -> {
                        requirement.setEnchantment(value);
                        onChange.run();
                    }));
        }

        // Filler panes for the slots no field uses.
        addComponent(view, createComponent(SlotCompound.from(7, 3),
                createData(Material.GRAY_STAINED_GLASS_PANE, Translatable.literal(""))));
        // Columns 6 and 7 of row 2 are used only by compare and holding, so every other type gets
        // filler there, while column 7 of row 3 gets filler for all types.
        if (!RequirementTypes.usesComparison(requirement) && !RequirementTypes.usesMaterial(requirement)) {
            for (int column : new int[]{6, 7}) {
                addComponent(view, createComponent(SlotCompound.from(column, 2),
                        createData(Material.GRAY_STAINED_GLASS_PANE, Translatable.literal(""))));
            }
        }
    }

    /** A WorldGuard region picker, or a plain text field when WorldGuard is missing. */
    private DisplayableComponent regionField(ContainerView view) {
        if (!RequirementTypes.hasWorldGuard()) {
            return field(view, Material.FILLED_MAP, "region", requirement.getRegion(), requirement::setRegion);
        }
        // The stored region is appended when WorldGuard does not list it, so an id that is no
        // longer known still shows as selected.
        List<String> regions = WorldGuardRegions.ids();
        String current = requirement.getRegion() == null ? "" : requirement.getRegion();
        if (!current.isEmpty() && !regions.contains(current)) {
            regions.add(current);
        }
        return new EditablePopupList<String>(SlotCompound.from(5, 2),
                createData(Material.FILLED_MAP, title("requirement", "region"), description("requirement", "region")),
                label("region"), regions, current)
                .setParser(id -> new EditablePopupList.ListItem<>(id, new ItemStack(Material.FILLED_MAP), id, Lists.newArrayList()))
                .setFormatter(id -> id == null || id.isEmpty() ? Translatable.key("labels.not-set") : Translatable.literal(id))
                .setOnValueChange(value -> {
                    // A cleared choice is stored as an empty string, and the formatter shows that
                    // as not set.
                    requirement.setRegion(value == null ? "" : value);
                    onChange.run();
                });
    }

    /** Every vanilla enchantment key, sorted, plus the current key if it is not among them. */
    private List<String> enchantments() {
        List<String> keys = new ArrayList<>();
        for (Enchantment enchantment : Registry.ENCHANTMENT) {
            // Only the minecraft namespace is kept, so a key from another namespace is offered
            // only when it is already stored.
            if ("minecraft".equals(enchantment.getKey().getNamespace())) {
                keys.add(enchantment.getKey().getKey());
            }
        }
        // The list is sorted before the current key is appended, so a stored key that is not
        // vanilla ends up last.
        Collections.sort(keys);
        String current = requirement.getEnchantment();
        if (current != null && !current.isEmpty() && !keys.contains(current)) {
            keys.add(current);
        }
        return keys;
    }

    /**
     * An empty or null key becomes the alphabetically first vanilla key and is reported through
     * onChange; if the registry yields no vanilla keys, the key is left as it was.
     */
    private String enchantment() {
        List<String> keys = enchantments();
        String current = requirement.getEnchantment();
        if ((current == null || current.isEmpty()) && !keys.isEmpty()) {
            requirement.setEnchantment(keys.get(0));
            onChange.run();
        }
        return requirement.getEnchantment();
    }

    private List<String> worlds() {
        List<String> worlds = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            worlds.add(world.getName());
        }
        String current = requirement.getWorld();
        if (current != null && !current.isEmpty() && !worlds.contains(current)) {
            worlds.add(current);
        }
        return worlds;
    }

    /**
     * With no stored world, the first entry of Bukkit.getWorlds() is written and reported. A
     * stored name that is not loaded is kept because worlds() appended it.
     */
    private String world() {
        List<String> worlds = worlds();
        String current = requirement.getWorld();
        if ((current == null || current.isEmpty()) && !worlds.isEmpty()) {
            requirement.setWorld(worlds.get(0));
            onChange.run();
        }
        return requirement.getWorld();
    }

    /**
     * Any stored name that matches no GameMode, null included, is replaced with SURVIVAL and
     * reported. For example, a stored "creative" returns CREATIVE and nothing is written.
     */
    private GameMode gamemode() {
        for (GameMode mode : GameMode.values()) {
            if (mode.name().equalsIgnoreCase(requirement.getGamemode())) {
                return mode;
            }
        }
        requirement.setGamemode(GameMode.SURVIVAL.name());
        onChange.run();
        return GameMode.SURVIVAL;
    }

    /**
     * Places the field in column 5 of row 2, the slot shared by the single-field types.
     */
    private EditableString field(ContainerView view, Material icon, String key, String value, Consumer<String> setter) {
        return fieldAt(view, SlotCompound.from(5, 2), icon, key, value, setter);
    }

    /**
     * A null value shows as empty text; each edit calls the setter and then onChange.
     */
    private EditableString fieldAt(ContainerView view, SlotCompound slot, Material icon, String key, String value, Consumer<String> setter) {
        return (EditableString) new EditableString(slot,
                createData(icon, title("requirement", key), description("requirement", key)), value == null ? "" : value)
                .setOnValueChange(changed -> {
                    setter.accept(changed);
                    onChange.run();
                });
    }

    /**
     * A missing or unlisted operator becomes OPERATORS.get(1), which is ">=", and the change is
     * reported. The match is exact, so a stored "=>" would be replaced.
     */
    private String operator() {
        String current = requirement.getOperator();
        if (current == null || !RequirementTypes.OPERATORS.contains(current)) {
            requirement.setOperator(RequirementTypes.OPERATORS.get(1));
            onChange.run();
        }
        return requirement.getOperator();
    }

    /**
     * The same rule applies with PLATFORMS: anything other than exactly BEDROCK or JAVA becomes
     * BEDROCK, so a lower-case "java" is overwritten.
     */
    private String platform() {
        String current = requirement.getPlatform();
        if (current == null || !RequirementTypes.PLATFORMS.contains(current)) {
            requirement.setPlatform(RequirementTypes.PLATFORMS.get(0));
            onChange.run();
        }
        return requirement.getPlatform();
    }

    /**
     * Only a null type is written back; any other value is left in the requirement even when the
     * selector cannot show it.
     */
    private String type() {
        String current = requirement.getType();
        if (current == null) {
            requirement.setType(types.get(0));
            onChange.run();
        }
        // The contains check is exact, so a stored " World " shows the first option, while
        // RequirementTypes, which trims and lower-cases, still treats it as world.
        return current != null && types.contains(current) ? current : types.get(0);
    }
}
