/*
 * Lets an editor pick how something is paid for, as a cycling list of currency choices built from
 * the CurrencyKind values, with placeholder currencies expanded one per loaded currency. The
 * constructor builds the list and the starting choice from the current carrier id, then binds left
 * click to next, which steps to the following installed and unlocked choice and applies its id,
 * and right click to edit, which opens a currency editor when the shown choice is editable. Every
 * change goes through apply, which keeps the current field and the setter callback in step;
 * labels, the edit target and later steps all read current back.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.CurrencySettings;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.economy.CurrencyKind;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListOption;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Picks a currency: one choice per {@link CurrencyKind}, except that {@link CurrencyKind#PLACEHOLDER} expands into
 * one choice per loaded placeholder currency (or a single bare choice when none is loaded).
 */
public class CurrencyField extends EditableListOption<CurrencyField.Choice> {

    private final PhoenixShop shop;
    private final ContainerLayout owner;
    private final boolean creating;
    private final String itemKey;
    private final Consumer<String> onChange;
    private final Supplier<String> format;
    private final Consumer<String> onFormat;
    /**
     * The carrier id last applied, never null after construction; it can differ from the shown
     * choice, for example a multi kind whose currency has not been seeded yet.
     */
    private String current;
    /**
     * Read lazily in getFormattedOption, so the shop choice's label follows the inherited currency
     * each time it is drawn; when unset the label gets an empty value.
     */
    private Supplier<String> inherited;
    private String ownerName = "";

    public CurrencyField(PhoenixShop shop, ContainerLayout owner, SlotCompound position, ComponentData component, boolean inheritable,
                         boolean creating, String itemKey, String current, Consumer<String> setter) {
        this(shop, owner, position, component, inheritable, creating, itemKey, current, setter, null, null);
    }

    public CurrencyField(PhoenixShop shop, ContainerLayout owner, SlotCompound position, ComponentData component, boolean inheritable,
                         boolean creating, String itemKey, String current, Consumer<String> setter, Supplier<String> format, Consumer<String> onFormat) {
        // Choice lowercases its identifier and compares by kind plus identifier, so the starting
        // choice from choiceOf equals the matching listed choice whatever case the current id
        // uses.
        super(position, component, choices(shop, inheritable, itemKey), choiceOf(shop, current, inheritable));
        this.shop = shop;
        this.owner = owner;
        this.creating = creating;
        this.itemKey = itemKey;
        this.onChange = setter;
        this.format = format;
        this.onFormat = onFormat;
        // Normalized to empty so later reads such as equalsIgnoreCase and kindOf get a string, not
        // null.
        this.current = current == null ? "" : current;

        // Drops any combined left-and-right action so the two buttons can be bound separately
        // below.
        removeClickAction(ClickAction.ClickType.LEFT_AND_RIGHT);
        // Also the filter next uses to skip choices, so a kind that is not installed or is locked
        // is shown but never stepped onto.
        setItemSelection(choice -> this.shop.getCurrencies().isInstalled(choice.getKind())
                && !this.shop.getCurrencies().isLocked(choice.getKind()));
        setClickAction(new ClickAction(ClickAction.ClickType.LEFT, Translatable.key("labels.swap-option")), this::next);
        // Run once here so the right-click action matches the starting choice; next calls it again
        // after each move.
        refreshEditAction();
    }

    /** Whether a choice can be edited: unlocked, and multi, experience, or any kind when a format is given. */
    private boolean isEditable(Choice choice) {
        CurrencyKind kind = choice.getKind();
        return !shop.getCurrencies().isLocked(kind)
                && (kind.isMulti() || kind == CurrencyKind.EXPERIENCE || format != null);
    }

    /** Shows “Edit Currency” only while the shown choice is editable. */
    private void refreshEditAction() {
        // Removed first so an edit action from a previously shown choice never lingers or stacks.
        removeClickAction(ClickAction.ClickType.RIGHT);
        if (isEditable(getCurrentOption())) {
            setClickAction(new ClickAction(ClickAction.ClickType.RIGHT, Translatable.key("labels.edit-currency")), this::edit);
        }
    }

    /** The value shown for the currency a "shop" choice inherits. */
    public CurrencyField setInherited(Supplier<String> inherited) {
        this.inherited = inherited;
        return this;
    }

    /** The owner's display name, passed on to the currency editors. */
    public CurrencyField setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    /**
     * Options follow the CurrencyKind declaration order. For example, with inheritable false,
     * itemKey null and two placeholder currencies loaded, the list holds no SHOP, ITEM or LEVELS
     * choice and two PLACEHOLDER choices, one per loaded identifier.
     */
    private static List<Choice> choices(PhoenixShop shop, boolean inheritable, String itemKey) {
        List<Choice> out = new ArrayList<>();
        for (CurrencyKind kind : CurrencyKind.values()) {
            // Levels are never a separate choice; they are reached as the "levels" id under the
            // experience choice, which getFormattedOption labels.
            if (kind == CurrencyKind.LEVELS) {
                continue;
            }
            if (kind == CurrencyKind.SHOP && !inheritable) {
                continue; // offered only where inheritance applies
            }
            if (kind == CurrencyKind.ITEM && itemKey == null) {
                continue; // an item currency needs a concrete item to accept
            }
            if (kind != CurrencyKind.PLACEHOLDER) {
                out.add(new Choice(kind, null));
                continue;
            }
            List<Currency> loaded = shop.getCurrencies().ofKind(kind);
            if (loaded.isEmpty()) {
                out.add(new Choice(kind, null)); // a bare choice, so a first one can be created
            } else {
                for (Currency currency : loaded) {
                    out.add(new Choice(kind, currency.getIdentifier()));
                }
            }
        }
        return out;
    }

    private static Choice choiceOf(PhoenixShop shop, String current, boolean inheritable) {
        // An empty or unrecognized current id shows SHOP when inheritance applies and VAULT
        // otherwise.
        Choice fallback = new Choice(inheritable ? CurrencyKind.SHOP : CurrencyKind.VAULT, null);
        if (current == null || current.isEmpty()) {
            return fallback;
        }
        CurrencyKind kind = shop.getCurrencies().kindOf(current);
        // For example, "item_diamond" with no loaded currency of that key still starts on the item
        // choice rather than the fallback.
        if (kind == null && current.toLowerCase(Locale.ROOT).startsWith("item_")) {
            return new Choice(CurrencyKind.ITEM, null); // an item currency, even though none with this key is loaded
        }
        if (kind == CurrencyKind.PLACEHOLDER) {
            return new Choice(kind, current); // a concrete placeholder currency
        }
        return kind == null ? fallback : new Choice(kind, null);
    }

    private void next(ClickViewContext context) {
        // Advances one place and keeps moving while itemSelection rejects the option; the loop is
        // capped at size steps so it ends even if no option passes. From VAULT with EXPERIENCE
        // locked, it lands on the choice after EXPERIENCE.
        int size = options.size();
        int moved = normalizeIndex(getValue().get() + 1);
        for (int step = 0; step < size && !itemSelection.apply(options.get(moved)); step++) {
            moved = normalizeIndex(moved + 1);
        }
        setValue(moved);

        Choice choice = getCurrentOption();
        CurrencyKind kind = choice.getKind();
        // Chooses the id to apply: a concrete placeholder's own id, the field's item for ITEM, or
        // the kind's fixed id for a single-carrier kind.
        if (choice.getIdentifier() != null) {
            apply(choice.getIdentifier());                                // a concrete placeholder currency
        } else if (kind == CurrencyKind.ITEM) {
            apply(itemKey);                                               // the item this is about
        } else if (!kind.isMulti()) {
            apply(kind.getFixedId());                                     // a fixed carrier
        } else if (shop.getCurrencies().kindOf(current) != kind) {
            List<Currency> loaded = shop.getCurrencies().ofKind(kind);    // moved to a multi kind: seed its first one
            if (!loaded.isEmpty()) {
                apply(loaded.get(0).getIdentifier());
            }
        }
        // The shown choice has changed, so the right-click action is rebuilt before the view is
        // redrawn.
        refreshEditAction();
        context.getContainerView().updateView();
    }

    private void edit(ClickViewContext context) {
        Choice choice = getCurrentOption();
        CurrencyKind kind = choice.getKind();
        // Checked again at click time because the lock state is read from the shop each time.
        if (!isEditable(choice)) {
            return;
        }
        if (kind == CurrencyKind.PLACEHOLDER) {
            // A concrete choice edits its own currency; the bare “Placeholder” choice creates one, and selects it,
            // when creating.
            String id = choice.getIdentifier() != null ? choice.getIdentifier() : placeholderCurrency();
            // A null id means the bare placeholder choice while not creating; control then falls
            // through to the general currency editor with the PLACEHOLDER kind.
            if (id != null) {
                // Applied before opening so the created or edited placeholder currency becomes
                // this field's value.
                apply(id);
                new EditorPlaceholderCurrencyLayout(shop, id, format, onFormat, ownerName, owner).open(context.getViewer());
                return;
            }
        }
        // this::apply is the setter, so whatever the editor picks updates current and reaches
        // onChange the same way a left click does.
        new EditorCurrencyEditLayout(shop, kind, creating, itemKey(), current, this::apply, format, onFormat, ownerName, owner).open(context.getViewer());
    }

    /** A new placeholder currency when creating, otherwise {@code null}. */
    private String placeholderCurrency() {
        // Outside creation mode no currency is made, which sends edit to the general editor
        // instead.
        if (!creating) {
            return null;
        }
        CurrencySettings settings = new CurrencySettings();
        settings.setType("placeholder");
        settings.setDisplayName("Tokens");
        return shop.getCurrencies().create("custom", settings);
    }

    /** The item a fresh item currency may adopt: the loaded item currency's own key, or the field's item. */
    private String itemKey() {
        // When current already resolves to an item currency its own key is kept; otherwise the
        // field's item key is offered.
        return shop.getCurrencies().kindOf(current) == CurrencyKind.ITEM ? current : itemKey;
    }

    /** Records the picked carrier id and pushes it to the change callback. */
    private void apply(String identifier) {
        current = identifier;
        // Every selection path in this class ends here, so the callback always sees the same id
        // that current holds.
        onChange.accept(identifier);
    }

    @Override
    protected String getFormattedOption(Choice option, boolean selected) {
        CurrencyKind kind = option.getKind();
        // Checked before lock and install state so the inherited label always shows for the shop
        // choice; [0] takes the first line of the translation result.
        if (kind == CurrencyKind.SHOP) {
            return Translations.t("labels.default-currency", "%currency%", inherited == null ? "" : inherited.get())[0];
        }
        // A locked kind reads as paid ahead of not installed, so a kind that is both shows only
        // the paid mark.
        if (shop.getCurrencies().isLocked(kind)) {
            return kind.getLabel() + " §c(" + Translations.t("labels.paid")[0] + ")";
        }
        if (!shop.getCurrencies().isInstalled(kind)) {
            return kind.getLabel() + " §c(" + Translations.t("labels.not-installed")[0] + ")";
        }
        if (option.getIdentifier() != null) {
            Currency resolved = shop.getCurrencies().get(option.getIdentifier());
            return (resolved == null ? option.getIdentifier() : resolved.getDisplayName()) + " §7(" + kind.getLabel() + "§7)";
        }
        // While selected, experience names its unit from current: "levels" in any case shows the
        // levels label, anything else the points label.
        if (kind == CurrencyKind.EXPERIENCE && selected) {
            boolean levels = "levels".equalsIgnoreCase(current);
            return kind.getLabel() + " §7(" + Translations.t(levels ? "labels.experience-levels" : "labels.experience-points")[0] + "§7)";
        }
        // A selected multi kind shows the loaded currency's display name only when current
        // resolves and belongs to this same kind; otherwise it reads as not set.
        if (selected && kind.isMulti()) {
            Currency loaded = shop.getCurrencies().get(current);
            boolean chosen = loaded != null && kind == shop.getCurrencies().kindOf(current);
            return chosen ? kind.getLabel() + " §7(" + loaded.getDisplayName() + "§7)"
                    : kind.getLabel() + " §c(" + Translations.t("labels.not-set")[0] + ")";
        }
        return kind.getLabel();
    }

    /** One pickable option: a fixed carrier ({@code identifier == null}) or a concrete placeholder currency. */
    public static final class Choice {
        private final CurrencyKind kind;
        private final String identifier;

        Choice(CurrencyKind kind, String identifier) {
            this.kind = kind;
            // Lowercased so ids in any case compare equal in equals and hashCode.
            this.identifier = identifier == null ? null : identifier.toLowerCase(Locale.ROOT);
        }

        public CurrencyKind getKind() {
            return kind;
        }

        public String getIdentifier() {
            return identifier;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Choice)) {
                return false;
            }
            Choice that = (Choice) other;
            return kind == that.kind && Objects.equals(identifier, that.identifier);
        }

        @Override
        public int hashCode() {
            return Objects.hash(kind, identifier);
        }

        @Override
        public String toString() {
            // A bare choice prints its kind name and a concrete one its lowercased identifier.
            return identifier == null ? kind.name() : identifier;
        }
    }
}
