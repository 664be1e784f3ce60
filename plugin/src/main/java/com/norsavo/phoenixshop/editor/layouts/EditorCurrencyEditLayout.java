/*
 * Builds the editor form that resolves a CurrencyKind into a concrete currency and reports the
 * choice back through callbacks. onPrepare adds components by kind. ExcellentEconomy and
 * PhoenixCurrencies get a popup picker of registered identifiers, and experience gets a
 * levels/experience toggle. Item currencies get item, name, lore and display fields, and
 * placeholder gets the paginated Choices list. Every choice goes through pick, which updates the
 * mutable current value and then calls onPick so the caller can store it. Item edits are written
 * to the currency registry under itemKey before pick reports itemKey. An optional format field
 * sends the trimmed pattern to onFormat.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.CurrencySettings;
import com.norsavo.phoenixshop.economy.Currencies;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.economy.CurrencyKind;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Materials;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The editor screen that resolves a {@link CurrencyKind} into a configured currency.
 *
 * <p>The kind decides the form:
 *
 * <ul>
 *   <li>{@link CurrencyKind#PLACEHOLDER placeholder} → pick one of the defined currencies, or
 *       create a new one.</li>
 *   <li>{@link CurrencyKind#EXCELLENTECONOMY excellenteconomy} / {@code phoenixcurrencies} →
 *       pick one of the registered currencies of that kind.</li>
 *   <li>{@link CurrencyKind#EXPERIENCE experience} → a Levels toggle.</li>
 *   <li>{@link CurrencyKind#ITEM item} → edit the item, its name, lore and currency display.</li>
 * </ul>
 */
public class EditorCurrencyEditLayout extends EditorFacade.EditorLayout {

    /**
     * This screen name is passed to title and description to select this form's translation keys.
     */
    private static final String SCREEN = "currency-edit";

    /**
     * The kind decides which components onPrepare adds and how many rows the screen has.
     */
    private final CurrencyKind kind;
    /**
     * Only read by the Choices add button, which offers creation only while this is true.
     */
    private final boolean creating;
    /**
     * The registry key under which an item currency's stack and display text are stored. pick
     * reports it for every item edit.
     */
    private final String itemKey;

    /**
     * Receives each identifier chosen on this screen, always after current has been updated.
     */
    private final Consumer<String> onPick;

    // Reserved-format editing — the optional "use this currency with a specific format" override.
    // Null when the caller has no reserved format to expose.
    private final Supplier<String> format;
    /**
     * Used only when format is non-null. It receives the trimmed text, and an empty string passes
     * validation.
     */
    private final Consumer<String> onFormat;

    /**
     * Starts from the selected argument and is replaced on each pick. It sets the starting state
     * of the toggle and the picker, and it marks the selected entry in Choices.
     */
    private String current;

    public EditorCurrencyEditLayout(PhoenixShop shop, CurrencyKind kind, boolean creating,
                                    String itemKey, String selected,
                                    Consumer<String> onPick,
                                    Supplier<String> format,
                                    Consumer<String> onFormat,
                                    String ownerLabel, ContainerLayout parent) {
        // The title fills %owner% with the caller's label and %kind% with the kind's label.
        super(shop, Translatable.key("editor.titles.currency-edit",
                "%owner%", ownerLabel, "%kind%", kind.getLabel()), parent);
        this.kind = kind;
        this.creating = creating;
        this.itemKey = itemKey;
        this.current = selected;
        this.onPick = onPick;
        this.format = format;
        this.onFormat = onFormat;
    }

    @Override
    protected int rows() {
        // Placeholder lists the defined currencies, so it needs the fifth row; the rest keep the
        // form compact.
        return listed() ? 5 : 4;
    }

    private boolean listed() {
        return kind == CurrencyKind.PLACEHOLDER;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The kind checks are independent. PLACEHOLDER matches none of the first three branches,
        // so it gets only the optional format field and the Choices list.
        boolean item = kind == CurrencyKind.ITEM;
        boolean inline = kind == CurrencyKind.EXCELLENTECONOMY || kind == CurrencyKind.PHOENIXCURRENCIES;

        if (item) {
            addItemFields(view);
        }
        if (inline) {
            addCurrencyPicker(view);
        }
        // The toggle starts on only when current equals "levels" ignoring case, so an unset
        // current starts as experience. Switching it picks either "levels" or "experience".
        if (kind == CurrencyKind.EXPERIENCE) {
            // A single on/off rather than a picker: the choice is levels or experience.
            addComponent(view, new EditableBoolean(
                    SlotCompound.from(4, 2),
                    createData(Material.SUNFLOWER,
                            title(SCREEN, "levels"),
                            description(SCREEN, "levels")),
                    label("levels"), "levels".equalsIgnoreCase(current))
                    .setOnValueChange(useLevels -> pick(useLevels ? "levels" : "experience")));
        }

        // Item currencies have no format field.
        if (format != null && !item) {
            // The field goes in column 6 when a picker or toggle already holds column 4, otherwise
            // in column 5. The validator accepts blank text or text that Amounts.isPattern accepts
            // after trimming. The trimmed value is what onFormat receives.
            addComponent(view, new EditableString(
                    SlotCompound.from(inline || kind == CurrencyKind.EXPERIENCE ? 6 : 5, 2),
                    createData(Material.GOLD_NUGGET,
                            title(SCREEN, "format"),
                            description(SCREEN, "format")),
                    label("currency format"), format.get())
                    .addValidator(v -> v.trim().isEmpty() || Amounts.isPattern(v.trim()),
                            Translatable.key("editor.validation.not-a-format"))
                    .setOnValueChange(v -> onFormat.accept(v.trim())));
        }

        if (listed()) {
            addComponent(view, new Choices());
        }
    }

    /**
     * Sets the local selection first, so it always agrees with what was last reported to the
     * caller.
     */
    private void pick(String identifier) {
        current = identifier;
        onPick.accept(identifier);
    }

    /** Picks from the registered currencies of this kind. */
    private void addCurrencyPicker(ContainerView view) {
        // Only identifiers registered for this kind are offered. A current value not among them
        // starts as an empty selection, which the formatter shows as not set.
        List<String> identifiers = new ArrayList<>();
        for (Currency currency : shop.getCurrencies().ofKind(kind)) {
            identifiers.add(currency.getIdentifier());
        }
        String selected = identifiers.contains(current) ? current : "";
        String noun = kind == CurrencyKind.PHOENIXCURRENCIES ? "phoenixcurrencies-currency" : "currency";

        addComponent(view, new EditablePopupList<String>(
                SlotCompound.from(4, 2),
                createData(Material.EMERALD, title(SCREEN, noun), description(SCREEN, noun)),
                label("currency"), identifiers, selected)
                .setParser(id -> new EditablePopupList.ListItem<>(id, new ItemStack(Material.EMERALD), nameOf(id), Lists.newArrayList()))
                .setFormatter(id -> id == null || id.isEmpty() ? Translatable.key("labels.not-set") : Translatable.literal(nameOf(id)))
                .setOnValueChange(id -> {
                    // Clearing the popup reports nothing, so the caller keeps the previous choice.
                    if (id == null || id.isEmpty()) return;
                    pick(id);
                }));
    }

    /**
     * Falls back to the raw identifier when the registry has no currency under it.
     */
    private String nameOf(String identifier) {
        Currency currency = shop.getCurrencies().get(identifier);
        return currency == null ? identifier : currency.getDisplayName();
    }

    /**
     * The item-currency fields: the item itself, then its display name, lore and currency display
     * once an item is set under {@link #itemKey}.
     */
    private void addItemFields(ContainerView view) {
        Currencies currencies = shop.getCurrencies();
        // This local current is the stored item stack and shadows the field of the same name. It
        // is null when nothing is stored yet.
        ItemStack current = currencies.itemOf(itemKey);

        ItemSlotField slot = new ItemSlotField(SlotCompound.from(5, 2),
                createData(Material.AIR,
                        title(SCREEN, "item"),
                        description(SCREEN, "item")),
                current);
        // The receive action calls itemOf(itemKey) again at click time, so the viewer gets the
        // stack stored at that moment, not the one captured when the screen was built.
        if (current != null) {
            slot.setClickAction(ClickAction.RECEIVE(ClickAction.ClickType.RIGHT, label("item")),
                    (editable, context) -> context.getViewer().getInventory()
                            .addItem(currencies.itemOf(itemKey)));
        }

        addComponent(view, slot.setOnValueChange(value -> {
            // Empty or air values are ignored, so clearing the slot never removes a stored item. A
            // real item is stored and picked. The screen is then reopened through the scheduler so
            // the name, lore and display fields appear for it.
            if (value == null || value.getType() == Material.AIR) return;
            currencies.putItem(itemKey, value);
            pick(itemKey);
            shop.getScheduler().runSync(view.getViewer(), () -> open(view.getViewer()));
        }));

        // Without a stored item there is no meta to edit, so the remaining fields are not added.
        if (current == null) return;

        ItemMeta meta = current.getItemMeta();

        // The starting name has section-sign codes turned into '&' codes, so the text field shows
        // the form a user types.
        addComponent(view, new EditableString(
                SlotCompound.from(2, 2),
                createData(Material.PAPER,
                        title(SCREEN, "name"),
                        description(SCREEN, "name")),
                label("display name"),
                meta != null && meta.hasDisplayName() ? meta.getDisplayName().replace('§', '&') : "")
                .setFormatter(name -> name.isEmpty() ? Translatable.key("labels.default") : Translatable.literal(name))
                .setOnValueChange(value -> {
                    // The stack is read fresh from the registry rather than taken from the
                    // captured one, so changes made by the other fields stay in place. Empty text
                    // clears the custom name through plain meta. Otherwise the coloured text is
                    // set through RItemStack, and its Bukkit form is stored.
                    ItemStack built = currencies.itemOf(itemKey);
                    RItemStack rich = RItemStack.of(built);
                    if (value.isEmpty()) {
                        ItemMeta plain = built.getItemMeta();
                        plain.setDisplayName(null);
                        built.setItemMeta(plain);
                    } else {
                        rich.displayName(com.norsavo.phoenixshop.sdk.api.text.Text.plain(Text.color(value)));
                    }
                    currencies.putItem(itemKey, value.isEmpty() ? built : rich.bukkit());
                    pick(itemKey);
                }));

        addComponent(view, new EditableStringList(
                SlotCompound.from(3, 2),
                createData(Materials.orElse("GLOBE_BANNER_PATTERN", Material.PAPER),
                        title(SCREEN, "lore"),
                        description(SCREEN, "lore")),
                label("line"), loreOf(meta))
                .setFormatter(lines -> lines.isEmpty() ? Translatable.key("labels.default") : Translatable.literal(lines.toArray(new String[0])))
                .setOnValueChange(value -> {
                    // Works like the name field. An empty list clears the lore on the stored
                    // stack. Otherwise each line is coloured on its own and set through RItemStack
                    // before the result is stored.
                    ItemStack built = currencies.itemOf(itemKey);
                    if (value.isEmpty()) {
                        ItemMeta plain = built.getItemMeta();
                        plain.setLore(null);
                        built.setItemMeta(plain);
                        currencies.putItem(itemKey, built);
                    } else {
                        List<String> lines = new ArrayList<>(value.size());
                        for (String line : value) lines.add(Text.color(line));
                        RItemStack rich = RItemStack.of(built);
                        rich.lore(com.norsavo.phoenixshop.sdk.api.text.Text.plain(lines));
                        currencies.putItem(itemKey, rich.bukkit());
                    }
                    pick(itemKey);
                }));

        addComponent(view, new EditableString(
                SlotCompound.from(7, 2),
                createData(Material.GOLD_NUGGET,
                        title(SCREEN, "display"),
                        description(SCREEN, "display")),
                label("currency display"),
                currencies.itemDisplay(itemKey))
                .setFormatter(value -> value.isEmpty() ? Translatable.key("labels.default") : Translatable.literal(value))
                .setOnValueChange(value -> {
                    // The display text is stored trimmed. The formatter shows the default label
                    // while it is empty.
                    currencies.setItemDisplay(itemKey, value.trim());
                    pick(itemKey);
                }));

        // Fills column 8 with a blank-named glass pane.
        addComponent(view, createComponent(SlotCompound.from(8, 2),
                createData(Material.GRAY_STAINED_GLASS_PANE, Translatable.literal(""))));
    }

    /**
     * Always returns a new mutable list. It is empty when there is no meta or no lore, and section
     * signs are swapped for '&' in each line.
     */
    private static List<String> loreOf(ItemMeta meta) {
        List<String> lines = new ArrayList<>();
        if (meta == null || !meta.hasLore()) return lines;
        for (String line : meta.getLore()) lines.add(line.replace('§', '&'));
        return lines;
    }

    /** Lists the currencies of this kind, plus a button to create one when creating and none exist yet. */
    private class Choices extends SimplePaginatedList<Currency> {

        /**
         * Entries come from shop.getCurrencies().ofKind(kind) and are not copied here.
         */
        Choices() {
            super(
                    SlotCompound.fromGrid(19, 2, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 4), SlotCompound.from(9, 4)),
                    ignored -> shop.getCurrencies().ofKind(kind));

            // The selected description goes to the entry whose identifier equals current ignoring
            // case. The click hint is edit for placeholder and select for other kinds.
            setOnItemRender((context, index, item, currency) ->
                    item.withItem(new ItemStack(EditorCurrenciesLayout.iconOf(currency)))
                            .withDisplayName(Translations.t("editor.currencies.currency.title",
                                    "%name%", currency.getDisplayName(),
                                    "%identifier%", currency.getIdentifier())[0])
                            .withLore(LoreBuilder.builder(EditorCurrencyEditLayout.this)
                                    .description(Translatable.key(currency.getIdentifier().equalsIgnoreCase(current)
                                            ? "editor.currency-edit.entry-selected"
                                            : "editor.currency-edit.entry"))
                                    .actions(placeholder()
                                            ? ClickAction.EDIT(ClickAction.ClickType.LEFT, label("placeholder"))
                                            : ClickAction.SELECT(ClickAction.ClickType.LEFT, label("currency")))
                                    .build()));

            // pick runs before any navigation. A placeholder entry then opens the placeholder
            // editor with this screen's parent as its parent, so going back skips this form. Other
            // kinds return straight to the parent.
            setOnItemClick((context, index, currency) -> {
                pick(currency.getIdentifier());
                if (placeholder()) {
                    new EditorPlaceholderCurrencyLayout(shop, currency.getIdentifier(), EditorCurrencyEditLayout.this.getParent())
                            .open(context.getViewer());
                    return;
                }
                EditorCurrencyEditLayout.this.getParent().open(context.getViewer());
            });
        }

        private boolean placeholder() {
            return kind == CurrencyKind.PLACEHOLDER;
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            // The create button appears only while creating, for the placeholder kind, and when no
            // placeholder currency exists yet. In every other case an air item is returned in its
            // place.
            if (!creating || kind != CurrencyKind.PLACEHOLDER || !shop.getCurrencies().ofKind(CurrencyKind.PLACEHOLDER).isEmpty()) {
                return VirtualItem.from(Material.AIR);
            }
            // On the lite build this is a teaser only and creates nothing.
            if (shop.isLite()) {
                return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE).withGlow()
                        .withDisplayName(premiumTitle(Translations.t("editor.currency-edit.new-placeholder.title")[0]))
                        .withLore(premiumTeased(Translations.t("editor.currency-edit.new-placeholder.description")))
                        .whenClick(c -> tease(c.getViewer(), "placeholder-currencies"));
            }
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t("editor.currency-edit.new-placeholder.title")[0])
                    .withLore(LoreBuilder.builder(EditorCurrencyEditLayout.this)
                            .description(Translatable.key("editor.currency-edit.new-placeholder.description"))
                            .actions(ClickAction.CREATE(ClickAction.ClickType.LEFT, label("currency")))
                            .build())
                    .whenClick(c -> {
                        // Uses the same default definition as the currency list's add button. The
                        // returned identifier is picked before the editor opens, so the caller has
                        // it even if the viewer leaves the placeholder editor without making
                        // changes.
                        CurrencySettings created = new CurrencySettings();
                        created.setType("placeholder");
                        created.setDisplayName("Tokens");
                        String identifier = shop.getCurrencies().create("custom", created);
                        pick(identifier);
                        new EditorPlaceholderCurrencyLayout(shop, identifier, EditorCurrencyEditLayout.this.getParent()).open(c.getViewer());
                    });
        }
    }
}
