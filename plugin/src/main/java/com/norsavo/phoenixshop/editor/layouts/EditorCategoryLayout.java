/*
 * Builds the five-row editor screen for one category of a shop. It places editable fields and
 * navigation buttons, and each field writes its value straight into the Category, records the
 * edit, and persists the category through the shops manager. The display, items, clicks, trading
 * and conditions sub-screens receive this layout as their parent so they can lead back here. The
 * parent picker and the currency field are built by helpers that share the changed/save pair.
 * Renaming, the open command and deletion also go through the shops manager, because they reach
 * beyond the category's own settings.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Editor for a single category: identifier, display, currency, items, clicks, open command, parent,
 * the hidden/enabled switches, conditions, the trading menu and a guarded delete.
 */
public class EditorCategoryLayout extends EditorFacade.EditorLayout {

    /** The value shown when the category falls back to the shop's currency. */
    private static final String SHOP_CURRENCY = "(the shop's)";

    /** The no-parent choice of the {@code parent-category} picker (rendered translatably). */
    private static final String NO_PARENT = "";

    /**
     * The shop that owns the category. It is used for the identifier uniqueness check, the parent
     * candidates, the currency fallback and the shop identifier in every recorded edit.
     */
    private final Shop model;
    private final Category category;

    /**
     * The title is filled with the shop and category identifiers when the layout is built. The
     * parent is the layout that getParent() reopens after a deletion.
     */
    public EditorCategoryLayout(PhoenixShop shop, Shop model, Category category, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.category", "%shop%", model.getIdentifier(), "%category%", category.getIdentifier()), parent);
        this.model = model;
        this.category = category;
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The identifier field checks that the input is not blank and has no spaces, normalizes
        // it, and then rejects any identifier already used by another category. Re-entering the
        // category's own identifier, even in different case (for example "Food" for "food"),
        // passes because of the equalsIgnoreCase branch.
        addComponent(view, new EditableString(
                SlotCompound.from(2, 2),
                createData(XMaterial.NAME_TAG, title("category", "id"), description("category", "id")),
                label("identifier"),
                category.getIdentifier()
        )
                .addValidator(input -> !input.trim().isEmpty(), Translatable.key("editor.validation.not-empty"))
                .addValidator(input -> !input.contains(" "), Translatable.key("editor.validation.no-spaces"))
                .addModifier(ObjectModifiers.ID_NORMALIZER)
                .addValidator(input -> model.getCategory(input) == null || input.equalsIgnoreCase(category.getIdentifier()), Translatable.key("editor.validation.category-id-taken"))
                .setOnValueChange(value -> {
                    try {
                        // The old identifier is read before the rename so that the recorded change
                        // reads old -> new, for example "food -> snacks".
                        String was = category.getIdentifier();
                        shop.getShopsManager().rename(model, category, value);
                        // edited is called directly with the new value as the category identifier,
                        // rather than through changed(), which would read the identifier from the
                        // category.
                        edited(view, model.getIdentifier(), value, null, "id", was + " -> " + value);
                    } catch (Exception ex) {
                        // If the rename throws, the failure is only logged and the edit is never
                        // recorded, because edited sits after the rename in the try block.
                        shop.getLogger().error("Could not rename a category", ex);
                    }
                })
        );

        // The identity banner: display name + icon together.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(3, 2),
                createData(category.getIcon().parseItem(), title("category", "display"), description("category", "display", "%name%", Text.color(category.getDisplayName()))),
                new EditorCategoryDisplayLayout(shop, category, this)
        ));

        // Places the currency field at slot (7, 2); see addCurrency.
        addCurrency(view);

        // The items sold in this category.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(5, 2),
                createData(XMaterial.CHEST, title("category", "items"), description("category", "items")),
                new EditorItemsLayout(shop, model, category, this)
        ).addAttribute(label("Items"), category.getItems().size()));

        // Opens the click settings of this category as a sub-screen that returns here.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(8, 2),
                createData(XMaterial.STONE_BUTTON, title("category", "clicks"), description("category", "clicks")),
                new EditorCategoryClicksLayout(shop, model, category, this)
        ));

        // The command the player can type to open this category directly.
        addComponent(view, new EditableString(
                SlotCompound.from(3, 3),
                createData(XMaterial.REDSTONE, title("category", "open-command"), description("category", "open-command")),
                label("open command"),
                category.getOpenCommand()
        )
                .addValidator(input -> !input.contains(" "), Translatable.key("editor.validation.no-spaces"))
                .addModifier(ObjectModifiers.ID_NORMALIZER)
                .setOnValueChange(value -> {
                    // The value is trimmed once for storage and again for the log, so both hold
                    // the same text.
                    category.setOpenCommand(value.trim());
                    changed(view, "open-command", value.trim());
                    // The category is saved before the commands are synced.
                    save();
                    // Re-register the commands so the new command takes effect immediately.
                    shop.getShopsManager().syncCommands();
                })
        );

        // The category this one nests inside, if any, picked among the
        // categories that can parent it.
        addParent(view);

        // The hidden toggle sits at (3, 5), next to the enabled toggle at (2, 5). Both are marked
        // as fixed-position components.
        addComponent(view, new EditableBoolean(
                SlotCompound.from(3, 5),
                createData(XMaterial.ENDER_EYE, title("category", "hidden"), description("category", "hidden")),
                label("hidden"),
                category.isHidden()
        )
                .setOnValueChange(value -> {
                    category.setHidden(value);
                    changed(view, "hidden", value);
                    save();
                })
                .setFixedPosition(true)
        );

        // Like the hidden switch, each toggle writes the flag, records the edit and saves the
        // category in that order.
        addComponent(view, new EditableBoolean(
                SlotCompound.from(2, 5),
                createData(XMaterial.LIME_DYE, title("category", "enabled"), description("category", "enabled")),
                label("enabled"),
                category.isEnabled()
        )
                .setOnValueChange(value -> {
                    category.setEnabled(value);
                    changed(view, "enabled", value);
                    save();
                })
                .setFixedPosition(true)
        );

        // A plain glass pane fills slot (5, 3) between the editable fields.
        addFiller(view, SlotCompound.from(5, 3), XMaterial.GRAY_STAINED_GLASS_PANE);

        // The conditions screen comes from the editor screen registry. Its %amount% is the number
        // of checks counted when this screen is prepared, not updated live.
        addScreen(view, SlotCompound.from(7, 3), EditorScreen.CATEGORY_CONDITIONS,
                shop.getEditorScreens().create(EditorScreen.CATEGORY_CONDITIONS, shop, model, category, this), "%amount%", category.getConditions().getChecks().size());

        // The trading menu: which sides the category trades on, the running sale and the action screens.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(8, 3),
                createData(XMaterial.EMERALD, title("category", "trading-menu"), description("category", "trading-menu")),
                new EditorCategoryTradingLayout(shop, model, category, this)
        ));

        // A left click opens a confirmation screen rather than deleting at once. Cancelling
        // reopens this editor. Confirming records the deletion while the category is still in the
        // model, deletes it, and then opens the parent layout, since this one would describe a
        // removed category.
        addComponent(view, createComponent(
                SlotCompound.from(8, 5),
                createData(XMaterial.BARRIER, title("category", "delete"), description("category", "delete")),
                Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("category"))),
                context -> new ConfirmLayout(
                        shop,
                        Translatable.key("editor.titles.confirm"),
                        category.getIcon().parseItem(),
                        Translatable.literal(category.getIdentifier()),
                        Translatable.key("editor.confirm.delete-category"),
                        () -> {
                            changed(view, "deleted", null);
                            shop.getShopsManager().delete(model, category);
                            getParent().open(context.getViewer());
                        },
                        () -> open(context.getViewer())
                ).open(context.getViewer())
        ));
    }

    /** The {@code parent-category} picker: "none", or a category that can parent this one. */
    private void addParent(ContainerView view) {
        // The choices start with the no-parent entry, followed by every category that
        // model.canParent accepts as a parent for this one.
        List<String> choices = new ArrayList<>();
        choices.add(NO_PARENT);
        for (Category other : model.getCategories())
            if (model.canParent(category, other.getIdentifier()))
                choices.add(other.getIdentifier());

        // A top-level category preselects the no-parent entry; otherwise its parent identifier is
        // preselected.
        String current = category.isTopLevel() ? NO_PARENT : category.getParent();
        addComponent(view, new EditablePopupList<>(
                SlotCompound.from(2, 3),
                createData(XMaterial.OAK_HANGING_SIGN.or(XMaterial.OAK_SIGN), title("category", "parent"), description("category", "parent")),
                label("parent category"),
                choices,
                current
        )
                .setFilterable(false)
                .setParser(id -> entry(model, id))
                .setFormatter(id -> Translatable.literal(nameOf(model, id)))
                .setOnValueChange(id -> {
                    // The no-parent choice maps to the empty string, which is what setParent
                    // receives for "no parent".
                    String parent = NO_PARENT.equals(id) ? "" : id;
                    // The choice is checked again on change, because the list of candidates was
                    // fixed when the screen was prepared. A rejected parent leaves the category
                    // untouched and is not saved.
                    if (!model.canParent(category, parent)) {
                        // The chosen parent would form a cycle: report it and keep the model.
                        view.getViewer().sendMessage(Translations.t("editor.parent-cycle", "%category%", category.getIdentifier(), "%parent%", parent));
                        return;
                    }
                    category.setParent(parent);
                    changed(view, "parent", parent.isEmpty() ? "" : parent);
                    save();
                })
        );
    }

    /** A category picker's entry: the category's icon and name. */
    static EditablePopupList.ListItem<String> entry(Shop model, String id) {
        // A list entry holds the identifier, its icon, its display text and an empty lore list.
        return new EditablePopupList.ListItem<>(id, iconOf(model, id), nameOf(model, id), Lists.newArrayList());
    }

    /**
     * The no-parent entry shows the translated "none". An identifier with no matching category
     * shows as the raw identifier. A known category shows a template with its colored display name
     * and identifier. Only the first line of each translation is used.
     */
    static String nameOf(Shop model, String id) {
        if (NO_PARENT.equals(id)) return Translations.t("labels.none")[0];
        Category found = model.getCategory(id);
        return found == null ? id : Translations.t("editor.categories.category.parent", "%name%", Text.color(found.getDisplayName()), "%identifier%", id)[0];
    }

    private static ItemStack iconOf(Shop model, String id) {
        // A barrier item stands for both the no-parent entry and an identifier with no matching
        // category.
        Category found = NO_PARENT.equals(id) ? null : model.getCategory(id);
        return found == null ? XMaterial.BARRIER.parseItem() : found.getIcon().parseItem();
    }

    /** The category's own currency over the shop's (see {@link CurrencyField}). */
    private void addCurrency(ContainerView view) {
        // The field is keyed "item_<shop>_<category>", for example "item_main_food". An empty
        // currency means the shop's currency is inherited, which the log records as SHOP_CURRENCY.
        CurrencyField currency = new CurrencyField(shop, this, SlotCompound.from(7, 2),
                createData(XMaterial.SUNFLOWER, title("category", "currency"), description("category", "currency")),
                true, true, "item_" + model.getIdentifier() + "_" + category.getIdentifier(),
                category.getCurrency(),
                value -> {
                    category.setCurrency(value);
                    changed(view, "currency", value.isEmpty() ? SHOP_CURRENCY : value);
                    save();
                },
                category::getCurrencyFormat,
                value -> {
                    category.setCurrencyFormat(value);
                    changed(view, "currency-format", value);
                    save();
                });
        currency.setInherited(
                () -> {
                    // The inherited value shows the display name of the shop's currency. If the
                    // currency registry has no entry for it, the raw currency identifier is shown
                    // instead.
                    Currency inherited = shop.getCurrencies().get(model.getCurrency());
                    return inherited == null ? model.getCurrency() : inherited.getDisplayName();
                });
        // In the LITE edition the field is still added, but it carries an error and a warning.
        if (shop.getEdition() == Edition.LITE)
            currency.addError(Translatable.key("editor.premium-only"))
                    .addWarning(Translatable.key("editor.upgrade"));

        currency.setOwnerName(category.getIdentifier());
        addComponent(view, currency);
    }

    /**
     * Records an edit under the shop's identifier and the category's current identifier, with null
     * as the fourth argument.
     */
    private void changed(ContainerView view, String change, Object value) {
        edited(view, model.getIdentifier(), category.getIdentifier(), null, change, value);
    }

    /**
     * Persists the whole category through the shops manager; each field calls this after changing
     * it.
     */
    private void save() {
        shop.getShopsManager().save(category);
    }

}
