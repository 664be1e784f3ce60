/*
 * Builds a five-row editor screen for one shop, with fields for its identifier, open command,
 * display name, currency and enabled state, plus links to its conditions, categories, actions,
 * sale, menus and a delete confirmation. Each edit callback writes the new value into the model,
 * records it through edited and then persists the shop through the shops manager. A rename is the
 * exception: it goes through the manager's rename call and is not followed by save().
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.menus.EditorMenusLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

/**
 * Details of a single shop, with links to its categories, conditions,
 * actions, sale and menus.
 */
public class EditorShopLayout extends EditorFacade.EditorLayout {

    /**
     * The shop under edit. Every callback writes to this one instance, and changed reads its
     * identifier at the moment of the change, so records made after a rename carry the new id.
     */
    private final Shop model;

    public EditorShopLayout(PhoenixShop shop, Shop model, ContainerLayout parent) {
        // The title takes the identifier once, when the layout is built.
        super(shop, Translatable.key("editor.titles.shop", "%shop%", model.getIdentifier()), parent);
        this.model = model;
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addFiller(view, SlotCompound.from(3, 3), XMaterial.GRAY_STAINED_GLASS_PANE);
        addFiller(view, SlotCompound.from(7, 3), XMaterial.GRAY_STAINED_GLASS_PANE);

        // The checks run as chained: not blank, no spaces, then the normalizer, then uniqueness.
        // Any input for which the manager's get returns a shop is rejected as taken.
        addComponent(view, new EditableString(
                SlotCompound.from(2, 2),
                createData(XMaterial.NAME_TAG, title("shop", "id"), description("shop", "id")),
                label("identifier"), model.getIdentifier())
                .addValidator(input -> !input.trim().isEmpty(), Translatable.key("editor.validation.not-empty"))
                .addValidator(input -> !input.contains(" "), Translatable.key("editor.validation.no-spaces"))
                .addModifier(ObjectModifiers.ID_NORMALIZER)
                .addValidator(input -> shop.getShopsManager().get(input) == null,
                        Translatable.key("editor.validation.shop-id-taken"))
                .setOnValueChange(value -> {
                    try {
                        // The old id is read before rename, so the record shows both values, for
                        // example "food -> snacks".
                        String was = model.getIdentifier();
                        shop.getShopsManager().rename(model, value);
                        edited(view, value, null, null, "id", was + " -> " + value);
                    } catch (Exception ex) {
                        // A failed rename is logged here and not passed out of the callback.
                        shop.getLogger().error("Could not rename a shop", ex);
                    }
                }));

        // Spaces are rejected first and the value goes through the same normalizer as the
        // identifier.
        addComponent(view, new EditableString(
                SlotCompound.from(2, 3),
                createData(XMaterial.REDSTONE, title("shop", "open-command"), description("shop", "open-command")),
                label("open command"), model.getOpenCommand())
                .addValidator(input -> !input.contains(" "), Translatable.key("editor.validation.no-spaces"))
                .addModifier(ObjectModifiers.ID_NORMALIZER)
                .setOnValueChange(value -> {
                    // The command is trimmed before storing. The shop is saved before syncCommands
                    // runs.
                    model.setOpenCommand(value.trim());
                    changed(view, "open-command", value.trim());
                    save();
                    shop.getShopsManager().syncCommands();
                }));

        addComponent(view, new EditableString(
                SlotCompound.from(3, 2),
                createData(XMaterial.PAPER, title("shop", "display-name"), description("shop", "display-name")),
                label("display name"), model.getDisplayName())
                .addValidator(input -> !input.trim().isEmpty(), Translatable.key("editor.validation.not-empty"))
                .setOnValueChange(value -> {
                    // Unlike the open command, the display name is stored as typed; only an
                    // all-blank value is refused.
                    model.setDisplayName(value);
                    changed(view, "display-name", value);
                    save();
                }));

        addConditions(view);

        // The currency and its format each get their own change callback. The format is passed as
        // a method reference, so the field can read its current value later instead of a snapshot.
        CurrencyField currency = new CurrencyField(shop, this,
                SlotCompound.from(5, 3),
                createData(XMaterial.SUNFLOWER, title("shop", "currency"), description("shop", "currency")),
                false, true, "item_" + model.getIdentifier(),
                model.getCurrency(),
                value -> {
                    model.setCurrency(value);
                    changed(view, "currency", value);
                    save();
                },
                model::getCurrencyFormat,
                value -> {
                    model.setCurrencyFormat(value);
                    changed(view, "currency-format", value);
                    save();
                }
        );
        // An error naming the providing plugin is attached only when the configured currency
        // resolves and its provider reports it is unavailable. An unknown currency id adds no
        // error.
        Currency chosen = shop.getCurrencies().get(model.getCurrency());
        if (chosen != null && !chosen.getProvider().isAvailable())
            currency.addError(Translatable.key("editor.validation.install-plugin", "%plugin%", chosen.getPluginName()));
        currency.setOwnerName(model.getIdentifier());
        addComponent(view, currency);

        addComponent(view, new NavigableComponent(
                SlotCompound.from(5, 2),
                createData(XMaterial.CHEST, title("shop", "categories"), description("shop", "categories")),
                new EditorCategoriesLayout(shop, model, this)
        ));

        // The actions screen comes from the editor screen registry, bound to this shop and to this
        // layout as its parent.
        addScreen(view, SlotCompound.from(8, 2), EditorScreen.SHOP_ACTIONS,
                shop.getEditorScreens().create(EditorScreen.SHOP_ACTIONS, shop, model, this));

        addComponent(view, new EditableBoolean(
                SlotCompound.from(2, 5),
                createData(XMaterial.LIME_DYE, title("shop", "enabled"), description("shop", "enabled")),
                label("enabled"), model.isEnabled())
                .setOnValueChange(value -> {
                    model.setEnabled(value);
                    changed(view, "enabled", value);
                    save();
                })
                .setFixedPosition(true));

        // The sale details are given as a supplier, so they are computed from the model's sale
        // when asked for, not fixed at this point.
        addScreen(view, SlotCompound.from(8, 3), EditorScreen.SHOP_SALE,
                shop.getEditorScreens().create(EditorScreen.SHOP_SALE, shop, model, this),
                () -> shop.getShopFacade().saleDetails(model.getSale(), model.getIdentifier()));

        // The refresh is tied to whether the shop's sale has started.
        refreshEverySecond(view, () -> model.getSale().isStarted());

        addComponent(view, new NavigableComponent(
                SlotCompound.from(7, 5),
                createData(XMaterial.PAINTING, title("shop", "menus"), description("shop", "menus")),
                new EditorMenusLayout(shop, model, this)
        ).setFixedPosition(true));

        // A left click opens a confirmation. Cancelling reopens this layout for the same viewer.
        // Confirming records the deletion, deletes the shop and then returns the viewer to the
        // parent layout.
        addComponent(view, createComponent(
                SlotCompound.from(8, 5),
                createData(XMaterial.BARRIER, title("shop", "delete"), description("shop", "delete")),
                Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("shop"))),
                context -> new ConfirmLayout(shop,
                        Translatable.key("editor.titles.confirm"),
                        XMaterial.CHEST.parseItem(),
                        Translatable.literal(model.getIdentifier()),
                        Translatable.key("editor.confirm.delete-shop"),
                        () -> {
                            // The deletion is recorded before the manager removes the shop, while
                            // the model is still the manager's shop.
                            changed(view, "deleted", null);
                            shop.getShopsManager().delete(model);
                            getParent().open(context.getViewer());
                        },
                        () -> open(context.getViewer())
                ).open(context.getViewer())
        ));
    }

    private void addConditions(ContainerView view) {
        // The conditions screen is created for this shop with this layout as parent.
        addScreen(view, SlotCompound.from(7, 2), EditorScreen.CONDITIONS,
                shop.getEditorScreens().create(EditorScreen.CONDITIONS, shop, model, this));
    }

    private void changed(ContainerView view, String change, Object value) {
        // Every change record uses the shop's current identifier and passes null for the two
        // middle arguments.
        edited(view, model.getIdentifier(), null, null, change, value);
    }

    private void save() {
        shop.getShopsManager().save(model);
    }
}
