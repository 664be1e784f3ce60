/*
 * Defines an abstract configuration base that holds a string-keyed, insertion-ordered map of
 * ItemConfiguration entries. It also declares a family of static nested item shapes that hold
 * @ConfigField values: slot, material, model data, text, click actions and optional cosmetic
 * settings. Every shape gets getters, setters, a no-args constructor and an all-args constructor
 * from Lombok. Each clone() calls that all-args constructor, so its argument order must match the
 * field declaration order. The two state shapes keep separate on and off appearance values and
 * turn into an ordinary item shape through as(boolean). No constructor validates or copies what it
 * is given; values are assigned as passed.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Material;

@Getter
@Setter
public abstract class ContainerItemsConfiguration extends Configuration {
    /**
     * Keyed by a string name, with ItemConfiguration values. LinkedHashMap keeps keys in insertion
     * order, so iterating the map yields items in the order they were put in. It starts as an
     * empty map rather than null, so it can be read without a null check unless a setter replaces
     * it.
     */
    @ConfigField
    protected LinkedHashMap<String, ItemConfiguration> items = new LinkedHashMap<>();

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ItemConfiguration implements Cloneable {
        @ConfigField
        protected SlotCompound slot = new SlotCompound(0, 0);
        @ConfigField
        protected ComplexMaterial material = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField
        protected int amount = 1;
        @ConfigField
        protected int customModelData = 0;
        /**
         * Null by default; the deprecated constructor signatures pass null here explicitly.
         */
        @ConfigField
        protected String itemModel = null;
        @ConfigField
        protected boolean glow = true;
        @ConfigField
        protected boolean hideAttributes = false;
        @ConfigField
        protected String displayName = "&aCustom Item";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom item",
                "&7click here to see something.",
                "",
                "&6Left-Click: &eSee something.");
        @ConfigField
        protected List<String> actions = Lists.newArrayList(
                "[CLOSE_INVENTORY]",
                "[MESSAGE] &7This menu through actions closed after you clicked on the item.",
                "[TITLE] &aCustom Action;&7This is a [TITLE] action.;10;20;10"
        );

        /**
         * These optional settings default to null, and the two flags use boxed Boolean, so an
         * unset value stays distinct from an explicit false. Of the constructors, only the Lombok
         * all-args one sets them.
         */
        @ConfigField
        protected String tooltipStyle = null;
        @ConfigField
        protected Boolean hideTooltip = null;
        @ConfigField
        protected Boolean enchantmentGlintOverride = null;
        @ConfigField
        protected List<String> bannerMeta = null;
        @ConfigField
        protected String trimMaterial = null;
        @ConfigField
        protected String trimPattern = null;
        @ConfigField
        protected List<String> potionEffects = null;
        @ConfigField
        protected String rgb = null;

        /**
         * Assigns the nine core fields. hideAttributes stays false and the optional settings stay
         * null, because Java runs the field initializers before this body. The lore and actions
         * lists are stored as given, not copied, so later changes the caller makes to them show up
         * in this object.
         */
        public ItemConfiguration(SlotCompound slot, ComplexMaterial material, int amount, int customModelData, String itemModel, boolean glow, String displayName, List<String> lore, List<String> actions) {
            this.slot = slot;
            this.material = material;
            this.amount = amount;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.glow = glow;
            this.displayName = displayName;
            this.lore = lore;
            this.actions = actions;
        }

        /**
         * Older signature without itemModel. It forwards to the nine-argument constructor with
         * itemModel null, so the result matches one built with an explicit null.
         */
        @Deprecated
        public ItemConfiguration(SlotCompound slot, ComplexMaterial material, int amount, int customModelData, boolean glow, String displayName, List<String> lore, List<String> actions) {
            this(slot, material, amount, customModelData, null, glow, displayName, lore, actions);
        }

        /**
         * Like the nine-argument constructor but also takes hideAttributes; the optional settings
         * are still left null.
         */
        public ItemConfiguration(SlotCompound slot, ComplexMaterial material, int amount, int customModelData, String itemModel, boolean glow, boolean hideAttributes, String displayName, List<String> lore, List<String> actions) {
            this.slot = slot;
            this.material = material;
            this.amount = amount;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.glow = glow;
            this.hideAttributes = hideAttributes;
            this.displayName = displayName;
            this.lore = lore;
            this.actions = actions;
        }

        /**
         * Builds the copy through the all-args constructor, so the argument order must follow
         * field declaration order. Several parameters share a type (tooltipStyle, trimMaterial,
         * trimPattern and rgb are all String), so a swapped argument still compiles but lands in
         * the wrong field. Each list gets a fresh ArrayList and material its own clone() when
         * non-null, while immutable Strings and Booleans are shared. slot.clone() is called
         * without a null check, so cloning requires a non-null slot.
         */
        @Override
        public ItemConfiguration clone() {
            return new ItemConfiguration(
                    slot.clone(),
                    material == null ? null : material.clone(),
                    amount,
                    customModelData,
                    itemModel,
                    glow,
                    hideAttributes,
                    displayName,
                    lore == null ? null : new ArrayList<>(lore),
                    actions == null ? null : new ArrayList<>(actions),
                    tooltipStyle,
                    hideTooltip,
                    enchantmentGlintOverride,
                    bannerMeta == null ? null : new ArrayList<>(bannerMeta),
                    trimMaterial,
                    trimPattern,
                    potionEffects == null ? null : new ArrayList<>(potionEffects),
                    rgb
            );
        }
    }

    /**
     * Same fields and defaults as ItemConfiguration minus the actions list. Its Lombok all-args
     * constructor therefore takes seventeen fields in declaration order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NonActionsItemConfiguration implements Cloneable {
        @ConfigField
        protected SlotCompound slot = new SlotCompound(0, 0);
        @ConfigField
        protected ComplexMaterial material = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField
        protected int amount = 1;
        @ConfigField
        protected int customModelData = 0;
        @ConfigField
        protected String itemModel = null;
        @ConfigField
        protected boolean glow = true;
        @ConfigField
        protected boolean hideAttributes = false;
        @ConfigField
        protected String displayName = "&aCustom Item";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom item",
                "&7click here to see something.",
                "",
                "&6Left-Click: &eSee something.");

        @ConfigField
        protected String tooltipStyle = null;
        @ConfigField
        protected Boolean hideTooltip = null;
        @ConfigField
        protected Boolean enchantmentGlintOverride = null;
        @ConfigField
        protected List<String> bannerMeta = null;
        @ConfigField
        protected String trimMaterial = null;
        @ConfigField
        protected String trimPattern = null;
        @ConfigField
        protected List<String> potionEffects = null;
        @ConfigField
        protected String rgb = null;

        /**
         * Assigns the eight core fields. hideAttributes stays false and the optional settings stay
         * null from their initializers, and lore is stored as given.
         */
        public NonActionsItemConfiguration(SlotCompound slot, ComplexMaterial material, int amount, int customModelData, String itemModel, boolean glow, String displayName, List<String> lore) {
            this.slot = slot;
            this.material = material;
            this.amount = amount;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.glow = glow;
            this.displayName = displayName;
            this.lore = lore;
        }

        /**
         * Older signature without itemModel; forwards with itemModel null.
         */
        @Deprecated
        public NonActionsItemConfiguration(SlotCompound slot, ComplexMaterial material, int amount, int customModelData, boolean glow, String displayName, List<String> lore) {
            this(slot, material, amount, customModelData, null, glow, displayName, lore);
        }

        /**
         * Also takes hideAttributes; the optional settings are still left null.
         */
        public NonActionsItemConfiguration(SlotCompound slot, ComplexMaterial material, int amount, int customModelData, String itemModel, boolean glow, boolean hideAttributes, String displayName, List<String> lore) {
            this.slot = slot;
            this.material = material;
            this.amount = amount;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.glow = glow;
            this.hideAttributes = hideAttributes;
            this.displayName = displayName;
            this.lore = lore;
        }


        /**
         * Follows the same field-order rule as ItemConfiguration.clone() but without an actions
         * argument. Lists are copied and material cloned when non-null, and slot must be non-null.
         */
        @Override
        public NonActionsItemConfiguration clone() {
            return new NonActionsItemConfiguration(
                    slot.clone(),
                    material == null ? null : material.clone(),
                    amount,
                    customModelData,
                    itemModel,
                    glow,
                    hideAttributes,
                    displayName,
                    lore == null ? null : new ArrayList<>(lore),
                    tooltipStyle,
                    hideTooltip,
                    enchantmentGlintOverride,
                    bannerMeta == null ? null : new ArrayList<>(bannerMeta),
                    trimMaterial,
                    trimPattern,
                    potionEffects == null ? null : new ArrayList<>(potionEffects),
                    rgb
            );
        }
    }

    /**
     * Takes a plain int slot instead of a SlotCompound and has no amount, hideAttributes or
     * actions. Unlike the SlotCompound shapes, glow defaults to false, and lore defaults to a
     * single line. Its all-args constructor takes fifteen fields in declaration order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NonActionsSingleSlotItemConfiguration implements Cloneable {
        @ConfigField
        protected int slot = 0;
        @ConfigField
        protected ComplexMaterial material = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField
        protected int customModelData = 0;
        @ConfigField
        protected String itemModel = null;
        @ConfigField
        protected boolean glow = false;
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );

        @ConfigField
        protected String tooltipStyle = null;
        @ConfigField
        protected Boolean hideTooltip = null;
        @ConfigField
        protected Boolean enchantmentGlintOverride = null;
        @ConfigField
        protected List<String> bannerMeta = null;
        @ConfigField
        protected String trimMaterial = null;
        @ConfigField
        protected String trimPattern = null;
        @ConfigField
        protected List<String> potionEffects = null;
        @ConfigField
        protected String rgb = null;

        /**
         * Older signature without itemModel; forwards to the seven-argument constructor with
         * itemModel null.
         */
        @Deprecated
        public NonActionsSingleSlotItemConfiguration(int slot, ComplexMaterial material, int customModelData, boolean glow, String displayName, List<String> lore) {
            this(slot, material, customModelData, null, glow, displayName, lore);
        }

        /**
         * Assigns the seven core fields and leaves the optional settings null. The lore list is
         * stored as given.
         */
        public NonActionsSingleSlotItemConfiguration(int slot, ComplexMaterial material, int customModelData, String itemModel, boolean glow, String displayName, List<String> lore) {
            this.slot = slot;
            this.material = material;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.glow = glow;
            this.displayName = displayName;
            this.lore = lore;
        }

        /**
         * slot is an int, so it is copied by value and needs no clone or null check. material is
         * cloned when non-null and the lists are copied into fresh ArrayLists. The fifteen
         * arguments follow field order.
         */
        @Override
        public NonActionsSingleSlotItemConfiguration clone() {
            return new NonActionsSingleSlotItemConfiguration(
                    slot,
                    material == null ? null : material.clone(),
                    customModelData,
                    itemModel,
                    glow,
                    displayName,
                    lore == null ? null : new ArrayList<>(lore),
                    tooltipStyle,
                    hideTooltip,
                    enchantmentGlintOverride,
                    bannerMeta == null ? null : new ArrayList<>(bannerMeta),
                    trimMaterial,
                    trimPattern,
                    potionEffects == null ? null : new ArrayList<>(potionEffects),
                    rgb
            );
        }
    }

    /**
     * Holds only a slot, display name, lore and actions, with no material or cosmetic fields. Its
     * slot default uses the one-argument SlotCompound constructor, and the all-args constructor
     * takes these four fields in order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NonMaterialItemConfiguration implements Cloneable {
        @ConfigField
        protected SlotCompound slot = new SlotCompound(0);
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );
        @ConfigField
        protected List<String> actions = Lists.newArrayList(
                "[CLOSE_INVENTORY]",
                "[MESSAGE] &7This menu through actions closed after you clicked on the item.",
                "[TITLE] &aCustom Action;&7This is a [TITLE] action.;10;20;10"
        );

        /**
         * Unlike most shapes, this copies lore and actions without null checks and clones slot
         * unconditionally, so all three must be non-null when clone() is called.
         */
        @Override
        public NonMaterialItemConfiguration clone() {
            return new NonMaterialItemConfiguration(
                    slot.clone(),
                    displayName,
                    new ArrayList<>(lore),
                    new ArrayList<>(actions)
            );
        }
    }

    /**
     * Int-slot shape with actions but no amount or hideAttributes.
     * SingleSlotItemStateConfiguration.as(boolean) produces this type. Its all-args constructor
     * takes sixteen fields in declaration order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SingleSlotItemConfiguration implements Cloneable {
        @ConfigField
        protected int slot = 0;
        @ConfigField
        protected ComplexMaterial material = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField
        protected int customModelData = 0;
        @ConfigField
        protected String itemModel = null;
        @ConfigField
        protected boolean glow = false;
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );
        @ConfigField
        protected List<String> actions = Lists.newArrayList(
                "[MESSAGE] &7This is a custom action"
        );

        @ConfigField
        protected String tooltipStyle = null;
        @ConfigField
        protected Boolean hideTooltip = null;
        @ConfigField
        protected Boolean enchantmentGlintOverride = null;
        @ConfigField
        protected List<String> bannerMeta = null;
        @ConfigField
        protected String trimMaterial = null;
        @ConfigField
        protected String trimPattern = null;
        @ConfigField
        protected List<String> potionEffects = null;
        @ConfigField
        protected String rgb = null;

        /**
         * Assigns the eight core fields. The optional settings stay null, and both lists are
         * stored as given.
         */
        public SingleSlotItemConfiguration(int slot, ComplexMaterial material, int customModelData, String itemModel, boolean glow, String displayName, List<String> lore, List<String> actions) {
            this.slot = slot;
            this.material = material;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.glow = glow;
            this.displayName = displayName;
            this.lore = lore;
            this.actions = actions;
        }

        /**
         * Older signature without itemModel; forwards with itemModel null.
         */
        @Deprecated
        public SingleSlotItemConfiguration(int slot, ComplexMaterial material, int customModelData, boolean glow, String displayName, List<String> lore, List<String> actions) {
            this(slot, material, customModelData, null, glow, displayName, lore, actions);
        }

        /**
         * Copies slot by value, clones material when non-null and copies each non-null list. The
         * sixteen arguments must stay in field declaration order.
         */
        @Override
        public SingleSlotItemConfiguration clone() {
            return new SingleSlotItemConfiguration(
                    slot,
                    material == null ? null : material.clone(),
                    customModelData,
                    itemModel,
                    glow,
                    displayName,
                    lore == null ? null : new ArrayList<>(lore),
                    actions == null ? null : new ArrayList<>(actions),
                    tooltipStyle,
                    hideTooltip,
                    enchantmentGlintOverride,
                    bannerMeta == null ? null : new ArrayList<>(bannerMeta),
                    trimMaterial,
                    trimPattern,
                    potionEffects == null ? null : new ArrayList<>(potionEffects),
                    rgb
            );
        }
    }

    /**
     * Appearance-only shape with neither a slot nor actions. Its all-args constructor takes
     * fourteen fields in declaration order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NonSlotBasicItemConfiguration implements Cloneable {
        @ConfigField
        protected ComplexMaterial material = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField
        protected int customModelData = 0;
        @ConfigField
        protected String itemModel = null;
        @ConfigField
        protected boolean glow = false;
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );

        @ConfigField
        protected String tooltipStyle = null;
        @ConfigField
        protected Boolean hideTooltip = null;
        @ConfigField
        protected Boolean enchantmentGlintOverride = null;
        @ConfigField
        protected List<String> bannerMeta = null;
        @ConfigField
        protected String trimMaterial = null;
        @ConfigField
        protected String trimPattern = null;
        @ConfigField
        protected List<String> potionEffects = null;
        @ConfigField
        protected String rgb = null;

        /**
         * Older signature without itemModel; forwards to the six-argument constructor with
         * itemModel null.
         */
        @Deprecated
        public NonSlotBasicItemConfiguration(ComplexMaterial material, int customModelData, boolean glow, String displayName, List<String> lore) {
            this(material, customModelData, null, glow, displayName, lore);
        }

        /**
         * Assigns the six core fields and leaves the optional settings null; lore is stored as
         * given.
         */
        public NonSlotBasicItemConfiguration(ComplexMaterial material, int customModelData, String itemModel, boolean glow, String displayName, List<String> lore) {
            this.material = material;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.glow = glow;
            this.displayName = displayName;
            this.lore = lore;
        }

        /**
         * Clones material when non-null and copies each non-null list. The fourteen arguments
         * follow field declaration order.
         */
        @Override
        public NonSlotBasicItemConfiguration clone() {
            return new NonSlotBasicItemConfiguration(
                    material == null ? null : material.clone(),
                    customModelData,
                    itemModel,
                    glow,
                    displayName,
                    lore == null ? null : new ArrayList<>(lore),
                    tooltipStyle,
                    hideTooltip,
                    enchantmentGlintOverride,
                    bannerMeta == null ? null : new ArrayList<>(bannerMeta),
                    trimMaterial,
                    trimPattern,
                    potionEffects == null ? null : new ArrayList<>(potionEffects),
                    rgb
            );
        }
    }

    /**
     * Same as NonSlotBasicItemConfiguration plus an actions list. Its all-args constructor takes
     * fifteen fields, with actions placed right after lore.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NonSlotItemConfiguration implements Cloneable {
        @ConfigField
        protected ComplexMaterial material = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField
        protected int customModelData = 0;
        @ConfigField
        protected String itemModel = null;
        @ConfigField
        protected boolean glow = false;
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );
        @ConfigField
        protected List<String> actions = Lists.newArrayList(
                "[MESSAGE] &7This is a custom action"
        );

        @ConfigField
        protected String tooltipStyle = null;
        @ConfigField
        protected Boolean hideTooltip = null;
        @ConfigField
        protected Boolean enchantmentGlintOverride = null;
        @ConfigField
        protected List<String> bannerMeta = null;
        @ConfigField
        protected String trimMaterial = null;
        @ConfigField
        protected String trimPattern = null;
        @ConfigField
        protected List<String> potionEffects = null;
        @ConfigField
        protected String rgb = null;

        /**
         * Older signature without itemModel; forwards with itemModel null.
         */
        @Deprecated
        public NonSlotItemConfiguration(ComplexMaterial material, int customModelData, boolean glow, String displayName, List<String> lore, List<String> actions) {
            this(material, customModelData, null, glow, displayName, lore, actions);
        }

        /**
         * Assigns the seven core fields and leaves the optional settings null; both lists are
         * stored as given.
         */
        public NonSlotItemConfiguration(ComplexMaterial material, int customModelData, String itemModel, boolean glow, String displayName, List<String> lore, List<String> actions) {
            this.material = material;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.glow = glow;
            this.displayName = displayName;
            this.lore = lore;
            this.actions = actions;
        }

        /**
         * Clones material when non-null and copies each non-null list. The fifteen arguments
         * follow field declaration order.
         */
        @Override
        public NonSlotItemConfiguration clone() {
            return new NonSlotItemConfiguration(
                    material == null ? null : material.clone(),
                    customModelData,
                    itemModel,
                    glow,
                    displayName,
                    lore == null ? null : new ArrayList<>(lore),
                    actions == null ? null : new ArrayList<>(actions),
                    tooltipStyle,
                    hideTooltip,
                    enchantmentGlintOverride,
                    bannerMeta == null ? null : new ArrayList<>(bannerMeta),
                    trimMaterial,
                    trimPattern,
                    potionEffects == null ? null : new ArrayList<>(potionEffects),
                    rgb
            );
        }
    }

    /**
     * Text-and-actions shape: display name, lore, actions and an optional tooltipStyle. Its
     * all-args constructor takes these four fields in order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NonDisplayItemConfiguration implements Cloneable {
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );

        @ConfigField
        protected List<String> actions = Lists.newArrayList(
                "[MESSAGE] &7This is a custom action"
        );

        @ConfigField
        protected String tooltipStyle = null;

        /**
         * Forwards to the four-argument all-args constructor with tooltipStyle null.
         */
        public NonDisplayItemConfiguration(String displayName, List<String> lore, List<String> actions) {
            this(displayName, lore, actions, null);
        }

        /**
         * Copies lore and actions without null checks, so both must be non-null when clone() is
         * called. tooltipStyle is shared as an immutable String.
         */
        @Override
        public NonDisplayItemConfiguration clone() {
            return new NonDisplayItemConfiguration(
                    displayName,
                    new ArrayList<>(lore),
                    new ArrayList<>(actions),
                    tooltipStyle
            );
        }
    }

    /**
     * Smallest shape, holding only a display name and lore. Its all-args constructor takes them in
     * that order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NonDisplayBasicItemConfiguration implements Cloneable {
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );

        /**
         * Copies lore into a fresh list without a null check, so lore must be non-null.
         */
        @Override
        public NonDisplayBasicItemConfiguration clone() {
            return new NonDisplayBasicItemConfiguration(
                    displayName,
                    new ArrayList<>(lore)
            );
        }
    }

    /**
     * Holds two appearances, on and off, that share one int slot, display name, lore and actions.
     * Its twelve fields feed the all-args constructor in declaration order. as(boolean) collapses
     * it into a SingleSlotItemConfiguration for one state.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SingleSlotItemStateConfiguration implements Cloneable {
        @ConfigField
        protected int slot = 0;
        /**
         * The path attributes nest the state-specific values under states.on and states.off keys,
         * for example states.on.material and states.off.glow. The shared fields carry no path.
         */
        @ConfigField(path = "states.on.material")
        protected ComplexMaterial stateOnMaterial = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField(path = "states.on.custom-model-data")
        protected int stateOnCustomModelData = 0;
        @ConfigField(path = "states.on.item-model")
        protected String stateOnItemModel = null;
        @ConfigField(path = "states.on.glow")
        protected boolean stateOnGlow = false;
        @ConfigField(path = "states.off.material")
        protected ComplexMaterial stateOffMaterial = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField(path = "states.off.custom-model-data")
        protected int stateOffCustomModelData = 0;
        @ConfigField(path = "states.off.item-model")
        protected String stateOffItemModel;
        @ConfigField(path = "states.off.glow")
        protected boolean stateOffGlow = false;
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );
        @ConfigField
        protected List<String> actions = Lists.newArrayList(
                "[MESSAGE] &7This is a custom action"
        );

        /**
         * Clones each non-null material and copies lore and actions without null checks, so both
         * lists must be non-null. The twelve arguments follow field declaration order.
         */
        @Override
        public SingleSlotItemStateConfiguration clone() {
            return new SingleSlotItemStateConfiguration(
                    slot,
                    stateOnMaterial == null ? null : stateOnMaterial.clone(),
                    stateOnCustomModelData,
                    stateOnItemModel,
                    stateOnGlow,
                    stateOffMaterial == null ? null : stateOffMaterial.clone(),
                    stateOffCustomModelData,
                    stateOffItemModel,
                    stateOffGlow,
                    displayName,
                    new ArrayList<>(lore),
                    new ArrayList<>(actions)
            );
        }

        /**
         * Picks the on or off group and passes it to SingleSlotItemConfiguration's eight-argument
         * constructor, along with the shared slot, name, lore and actions. The result's optional
         * cosmetic settings are therefore null. Example: state true with stateOnCustomModelData 5
         * and stateOnGlow true gives customModelData 5 and glow true, and state false gives the
         * off values instead. Each call builds a fresh material clone and fresh lists.
         */
        public SingleSlotItemConfiguration as(boolean state) {
            if (state) {
                return new SingleSlotItemConfiguration(
                        slot,
                        stateOnMaterial == null ? null : stateOnMaterial.clone(),
                        stateOnCustomModelData,
                        stateOnItemModel,
                        stateOnGlow,
                        displayName,
                        new ArrayList<>(lore),
                        new ArrayList<>(actions)
                );
            } else {
                return new SingleSlotItemConfiguration(
                        slot,
                        stateOffMaterial == null ? null : stateOffMaterial.clone(),
                        stateOffCustomModelData,
                        stateOffItemModel,
                        stateOffGlow,
                        displayName,
                        new ArrayList<>(lore),
                        new ArrayList<>(actions)
                );
            }
        }
    }

    /**
     * SlotCompound version of the on/off shape that also carries tooltipStyle. Its all-args
     * constructor takes thirteen fields in declaration order, with tooltipStyle last. as(boolean)
     * turns it into an ItemConfiguration.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ItemStateConfiguration implements Cloneable {
        @ConfigField
        protected SlotCompound slot = new SlotCompound();
        @ConfigField(path = "states.on.material")
        protected ComplexMaterial stateOnMaterial = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField(path = "states.on.custom-model-data")
        protected int stateOnCustomModelData = 0;
        @ConfigField(path = "states.on.item-model")
        protected String stateOnItemModel = null;
        @ConfigField(path = "states.on.glow")
        protected boolean stateOnGlow = false;
        @ConfigField(path = "states.off.material")
        protected ComplexMaterial stateOffMaterial = new ComplexMaterial(Material.ENDER_PEARL);
        @ConfigField(path = "states.off.custom-model-data")
        protected int stateOffCustomModelData = 0;
        @ConfigField(path = "states.off.item-model")
        protected String stateOffItemModel = null;
        @ConfigField(path = "states.off.glow")
        protected boolean stateOffGlow = false;
        @ConfigField
        protected String displayName = "&aCustom Display Name";
        @ConfigField
        protected List<String> lore = Lists.newArrayList(
                "&7This is a custom lore"
        );
        @ConfigField
        protected List<String> actions = Lists.newArrayList(
                "[MESSAGE] &7This is a custom action"
        );

        @ConfigField
        protected String tooltipStyle = null;

        /**
         * Older signature without item models; forwards with both stateOnItemModel and
         * stateOffItemModel null.
         */
        @Deprecated
        public ItemStateConfiguration(SlotCompound slot, ComplexMaterial stateOnMaterial, int stateOnCustomModelData, boolean stateOnGlow, ComplexMaterial stateOffMaterial, int stateOffCustomModelData, boolean stateOffGlow, String displayName, List<String> lore, List<String> actions) {
            this(slot, stateOnMaterial, stateOnCustomModelData, null, stateOnGlow, stateOffMaterial, stateOffCustomModelData, null, stateOffGlow, displayName, lore, actions);
        }

        /**
         * Forwards to the thirteen-argument all-args constructor with tooltipStyle null.
         */
        public ItemStateConfiguration(SlotCompound slot, ComplexMaterial stateOnMaterial, int stateOnCustomModelData, String stateOnItemModel, boolean stateOnGlow, ComplexMaterial stateOffMaterial, int stateOffCustomModelData, String stateOffItemModel, boolean stateOffGlow, String displayName, List<String> lore, List<String> actions) {
            this(slot, stateOnMaterial, stateOnCustomModelData, stateOnItemModel, stateOnGlow, stateOffMaterial, stateOffCustomModelData, stateOffItemModel, stateOffGlow, displayName, lore, actions, null);
        }

        /**
         * Clones each non-null material and copies lore and actions into fresh lists, which
         * requires both lists to be non-null. The thirteen arguments follow field declaration
         * order.
         */
        @Override
        public ItemStateConfiguration clone() {
            return new ItemStateConfiguration(
                    slot,
                    stateOnMaterial == null ? null : stateOnMaterial.clone(),
                    stateOnCustomModelData,
                    stateOnItemModel,
                    stateOnGlow,
                    stateOffMaterial == null ? null : stateOffMaterial.clone(),
                    stateOffCustomModelData,
                    stateOffItemModel,
                    stateOffGlow,
                    displayName,
                    new ArrayList<>(lore),
                    new ArrayList<>(actions),
                    tooltipStyle
            );
        }

        /**
         * Maps the chosen state onto an ItemConfiguration through its nine-argument constructor,
         * with amount fixed at 1. The result has hideAttributes false and its optional settings
         * null. slot is cloned here, so the result gets its own SlotCompound. Example: state false
         * with stateOffCustomModelData 3 and stateOffItemModel null yields amount 1,
         * customModelData 3, itemModel null and a clone of stateOffMaterial.
         */
        public ItemConfiguration as(boolean state) {
            ItemConfiguration item;
            if (state) {
                item = new ItemConfiguration(
                        slot.clone(),
                        stateOnMaterial == null ? null : stateOnMaterial.clone(),
                        1,
                        stateOnCustomModelData,
                        stateOnItemModel,
                        stateOnGlow,
                        displayName,
                        new ArrayList<>(lore),
                        new ArrayList<>(actions)
                );
            } else {
                item = new ItemConfiguration(
                        slot.clone(),
                        stateOffMaterial == null ? null : stateOffMaterial.clone(),
                        1,
                        stateOffCustomModelData,
                        stateOffItemModel,
                        stateOffGlow,
                        displayName,
                        new ArrayList<>(lore),
                        new ArrayList<>(actions)
                );
            }
            // The nine-argument constructor has no tooltipStyle parameter, so it is copied across
            // with the setter after either branch. Moving this into one branch would drop it for
            // the other state.
            item.setTooltipStyle(tooltipStyle);
            return item;
        }
    }
}
