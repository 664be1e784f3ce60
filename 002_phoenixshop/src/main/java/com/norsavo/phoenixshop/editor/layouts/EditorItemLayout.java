/*
 * Builds a six-row inventory editor for one item of a shop: onPrepare lays out slots for the
 * display item, purchase contents and commands, buy and sell prices, sell item, limits, selling
 * rule, currency, stock, requirements, enabled flag, identifier and deletion. Each edit callback
 * writes the new value straight into the ShopItem, reports it through changed and then persists
 * the owning category with save. Sub-screens are given this layout as their parent so they can
 * return here. The item's category is looked up from the shop model on every call rather than
 * stored.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.lib.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.PurchaseItem;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.Arrays;

/**
 * A single shop item: its display, what purchasing it hands over (items and
 * commands), its prices, sell item, currency, limits, stock and requirements.
 */
public class EditorItemLayout extends EditorFacade.EditorLayout {

    /**
     * Text that changed reports when the currency is cleared to the empty string, which makes the
     * item inherit a currency.
     */
    private static final String SHOP_CURRENCY = "(the shop's)";

    /**
     * The shop whose categories hold the item; used to find the item's category and for its
     * identifier and fallback currency.
     */
    private final Shop model;
    /**
     * Edited in place by every callback below; nothing is copied before saving.
     */
    private final ShopItem item;

    public EditorItemLayout(PhoenixShop shop, Shop model, ShopItem item, ContainerLayout parent) {
        // getCategoryOf(item) is dereferenced directly for the title, so the item must already
        // belong to a category of the model when this layout is built.
        super(shop, Translatable.key("editor.titles.item",
                "%category%", model.getCategoryOf(item).getIdentifier(),
                "%item%", item.getIdentifier()), parent);
        this.model = model;
        this.item = item;
    }

    @Override
    protected int rows() {
        // Six rows are needed because the identifier, enabled and delete controls sit at row 6.
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new ItemSlotField(SlotCompound.from(5, 1),
                createData(XMaterial.AIR, title("item", "item"),
                        description("item", "item",
                                "%amount%", java.lang.Integer.valueOf(item.getAmount()))),
                item.build())
                .setClickAction(
                        ClickAction.EDIT(ClickAction.ClickType.LEFT, label("item")),
                        (editable, context) -> new EditorItemDisplayLayout(shop, model, item, this)
                                .open(context.getViewer()))
                .setClickAction(
                        ClickAction.RECEIVE(ClickAction.ClickType.RIGHT, label("item")),
                        (editable, context) -> context.getViewer().getInventory()
                                .addItem(item.build()))
                .setOnValueChange(value -> {
                    // The display item is replaced before seeding purchase items from it. When
                    // seedPurchaseItems reports true, the viewer gets the first line of the
                    // translated notice.
                    item.replaceItem(value);
                    if (item.seedPurchaseItems(value)) {
                        view.getViewer().sendMessage(Translations.t("editor.item.added-to-purchase")[0]);
                    }
                    // The slot can be emptied, so a null value is reported as null instead of a
                    // material name.
                    changed(view, "item",
                            value == null ? null : value.getType().name());
                    save();
                }));
        // Warn when the item costs something (or is free) but hands nothing over.
        NavigableComponent purchase = new NavigableComponent(SlotCompound.from(2, 3),
                createData(XMaterial.ORANGE_SHULKER_BOX, title("item", "purchase-items"),
                        description("item", "purchase-items")),
                new EditorItemPurchaseLayout(shop, model, item, this));
        // Example: a buy price of 10 with givesSomething false adds the warning. A free item that
        // gives nothing gets it too. A buy price of 0 on an item that is not free does not.
        if ((item.getBuyPrice() > 0 || item.isFree()) && !item.givesSomething()) {
            purchase.addWarning(Translatable.key("editor.item.nothing-given"));
        }
        addComponent(view, purchase);
        addComponent(view, new NavigableComponent(SlotCompound.from(3, 3),
                createData(XMaterial.COMMAND_BLOCK, title("item", "purchase-commands"),
                        description("item", "purchase-commands")),
                new EditorItemCommandsLayout(shop, model, item, false, this)));
        addComponent(view, new NavigableComponent(SlotCompound.from(4, 3),
                createData(XMaterial.CHAIN_COMMAND_BLOCK, title("item", "sell-commands"),
                        description("item", "sell-commands")),
                new EditorItemCommandsLayout(shop, model, item, true, this)));
        // The price is edited as text. The validator rejects input that Amounts cannot read before
        // parse runs, and the field starts from the formatted current price.
        addComponent(view, new EditableString(SlotCompound.from(3, 4),
                createData(XMaterial.GOLD_INGOT, title("item", "buy-price"),
                        description("item", "buy-price")),
                label("buy price"), Amounts.format(item.getBuyPrice()))
                .addValidator(Amounts::isValid, Translatable.key("editor.validation.not-an-amount"))
                .setOnValueChange(value -> {
                    // Amounts.parse only sees input that passed Amounts::isValid.
                    item.setBuyPrice(Amounts.parse(value));
                    changed(view, "buy-price", value);
                    save();
                }));
        addComponent(view, new EditableString(SlotCompound.from(4, 4),
                createData(XMaterial.EMERALD, title("item", "sell-price"),
                        description("item", "sell-price")),
                label("sell price"), Amounts.format(item.getSellPrice()))
                .addValidator(Amounts::isValid, Translatable.key("editor.validation.not-an-amount"))
                .setOnValueChange(value -> {
                    item.setSellPrice(Amounts.parse(value));
                    changed(view, "sell-price", value);
                    save();
                }));
        addSellItem(view);
        // The clamp keeps input between -1 and 100000.
        addComponent(view, new EditableNumber<>(SlotCompound.from(7, 3),
                createData(XMaterial.HOPPER, title("item", "max-per-purchase"),
                        description("item", "max-per-purchase")),
                label("amount"), java.lang.Integer.valueOf(item.getMaxPerPurchase()))
                .addModifier(ObjectModifiers.CLAMP(java.lang.Integer.valueOf(-1), java.lang.Integer.valueOf(100000)))
                .setOnValueChange(value -> {
                    // Zero and -1 are both stored as -1. Example: entering 0 stores -1, and
                    // entering 250 stores 250. The getter's value is reported, so the log shows
                    // the normalised number.
                    item.setMaxPerPurchase(value <= 0 ? -1 : value);
                    changed(view, "max-per-purchase", item.getMaxPerPurchase());
                    save();
                }));
        addComponent(view, new EditableNumber<>(SlotCompound.from(8, 3),
                createData(XMaterial.DROPPER, title("item", "min-sell"),
                        description("item", "min-sell")),
                label("items"), java.lang.Integer.valueOf(item.getMinSell()))
                .addModifier(ObjectModifiers.CLAMP(java.lang.Integer.valueOf(-1), java.lang.Integer.valueOf(100000)))
                .setOnValueChange(value -> {
                    // Same normalisation as the purchase limit: anything at or below zero becomes
                    // -1.
                    item.setMinSell(value <= 0 ? -1 : value);
                    changed(view, "min-sell", item.getMinSell());
                    save();
                }));
        // Every MatchRule constant is offered as an option, and each is shown through
        // StringUtil.humanize.
        addComponent(view, new EditableListSingleOption(SlotCompound.from(6, 4),
                createData(XMaterial.COMPARATOR, title("item", "selling-rule"),
                        description("item", "selling-rule")),
                Arrays.asList(MatchRule.values()), item.getMatchRule())
                .setItemFormatter(rule -> Translatable.literal(StringUtil.humanize(rule)))
                .setOnOptionChange(value -> {
                    item.setMatchRule(value);
                    changed(view, "selling-rule", value);
                    save();
                }));
        addCurrency(view);
        // The stock screen is built by the shop's editor-screen registry with this layout as
        // parent, not constructed directly here.
        addScreen(view, SlotCompound.from(7, 4),
                EditorScreen.STOCK,
                shop.getEditorScreens().create(EditorScreen.STOCK, shop, model, item, this));
        addComponent(view, new NavigableComponent(SlotCompound.from(8, 4),
                createData(XMaterial.KNOWLEDGE_BOOK, title("item", "extra"),
                        description("item", "extra")),
                new EditorItemExtraLayout(shop, model, item, this)));
        // The requirements screen is obtained from the same registry.
        addScreen(view, SlotCompound.from(6, 3),
                EditorScreen.REQUIREMENTS,
                shop.getEditorScreens().create(EditorScreen.REQUIREMENTS, shop, model, item, this));
        // setFixedPosition(true) is applied only to the enabled and identifier controls.
        addComponent(view, new EditableBoolean(SlotCompound.from(2, 6),
                createData(XMaterial.LIME_DYE, title("item", "enabled"),
                        description("item", "enabled")),
                label("enabled"), item.isEnabled())
                .setOnValueChange(value -> {
                    item.setEnabled(value);
                    changed(view, "enabled", value);
                    save();
                })
                .setFixedPosition(true));
        // Validators and the modifier run in the order added: reject blank input, normalise with
        // ID_NORMALIZER, then reject an identifier another item in the same category already uses.
        // The second check accepts a case-only rename: with the current id "apple", input "Apple"
        // passes even if getItem finds the item itself.
        addComponent(view, new EditableString(SlotCompound.from(3, 6),
                createData(XMaterial.NAME_TAG, title("item", "id"),
                        description("item", "id")),
                label("identifier"), item.getIdentifier())
                .addValidator(input -> !input.trim().isEmpty(), Translatable.key("editor.validation.not-empty"))
                .addModifier(ObjectModifiers.ID_NORMALIZER)
                .addValidator(input -> categoryOf().getItem(input) == null
                                || input.equalsIgnoreCase(item.getIdentifier()),
                        Translatable.key("editor.validation.item-id-taken"))
                .setOnValueChange(value -> {
                    // The old identifier is captured before setIdentifier so the change is
                    // reported as "old -> new".
                    String was = item.getIdentifier();
                    item.setIdentifier(value);
                    changed(view, "id", was + " -> " + value);
                    save();
                })
                .setFixedPosition(true));
        // Left click opens a confirmation screen showing the built item and its name. Confirming
        // deletes the item and returns to the parent layout. Cancelling reopens this layout.
        addComponent(view, createComponent(SlotCompound.from(7, 6),
                createData(XMaterial.BARRIER, title("item", "delete"),
                        description("item", "delete")),
                Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("item"))),
                context -> new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"), item.build(), Translatable.literal(Text.itemName(item.build())),
                        Translatable.key("editor.confirm.delete-item"),
                        () -> {
                            // The deletion is reported while the item is still in its category's
                            // list, so changed resolves the category identifier before remove
                            // takes the item out.
                            changed(view, "deleted", null);
                            remove();
                            // After removal this layout no longer has an item to show, so the
                            // viewer is sent to the parent.
                            getParent().open(context.getViewer());
                        },
                        () -> open(context.getViewer()))
                        .open(context.getViewer())));
    }

    /**
     * The item that selling this shop item takes from the player. Left click
     * edits it, right click hands a copy to the viewer, and placing an item in
     * the slot replaces it.
     */
    private void addSellItem(ContainerView view) {
        // The description's amount is read from getSellAmount when the screen is prepared, so it
        // only updates when the layout is reopened.
        addComponent(view, new ItemSlotField(SlotCompound.from(5, 3),
                createData(XMaterial.AIR, title("item", "sell-item"),
                        description("item", "sell-item",
                                "%amount%", java.lang.Integer.valueOf(item.getSellAmount()))),
                item.buildSellItem())
                .setClickAction(
                        ClickAction.EDIT(ClickAction.ClickType.LEFT, label("item")),
                        (editable, context) -> {
                            // Without a sell item yet, start from a copy of the bought item.
                            if (item.getSellItem() == null) {
                                // The seeded sell item is saved at once, so the editor opened next
                                // receives a non-null sell item that is already persisted.
                                item.setSellItem(PurchaseItem.from(item.build()));
                                save();
                            }
                            new EditorPurchaseItemLayout(shop, model, item, item.getSellItem(), true, this)
                                    .open(context.getViewer());
                        })
                .setClickAction(
                        ClickAction.RECEIVE(ClickAction.ClickType.RIGHT, label("item")),
                        (editable, context) -> context.getViewer().getInventory()
                                .addItem(item.buildSellItem()))
                .setOnValueChange(value -> {
                    // Empty or air placements are ignored, so clearing this slot never removes the
                    // sell item.
                    if (value == null || value.getType().isAir()) {
                        return;
                    }
                    // The placed stack is cloned, so the stored sell item is detached from the
                    // stack left in the slot.
                    item.setSellItem(PurchaseItem.from(value.clone()));
                    changed(view, "sell-item", value.getType().name());
                    save();
                    // The layout is reopened through the scheduler's sync runner for the viewer,
                    // so the slot and the amount in its description are rebuilt from the new sell
                    // item.
                    shop.getScheduler().runSync(view.getViewer(), () -> open(view.getViewer()));
                }));
    }

    /**
     * The currency this item prices in. Left empty, the item inherits its
     * category's currency, or the shop's when the category has none.
     */
    private void addCurrency(ContainerView view) {
        // The key joins the shop, category and item identifiers. Example: shop "main", category
        // "ores", item "iron" gives "item_main_ores_iron". With no category, categoryId supplies
        // "none".
        CurrencyField currency = new CurrencyField(shop, this, SlotCompound.from(2, 4),
                createData(XMaterial.SUNFLOWER, title("item", "currency"),
                        description("item", "currency")),
                true, true,
                "item_" + model.getIdentifier() + "_" + categoryId() + "_" + item.getIdentifier(),
                item.getCurrency(),
                value -> {
                    // An empty value is stored as-is and means inherit. The log then shows
                    // SHOP_CURRENCY instead of a blank string.
                    item.setCurrency(value);
                    changed(view, "currency", value.isEmpty() ? SHOP_CURRENCY : value);
                    save();
                });
        // The inherited label uses the category's currency when a category exists and its currency
        // is non-empty, otherwise the model's. Example: a category currency of "" and a shop
        // currency "coins" that is not registered shows the raw text "coins"; a registered
        // currency shows its display name.
        currency.setInherited(() -> {
            Category category = categoryOf();
            String identifier = category == null || category.getCurrency().isEmpty()
                    ? model.getCurrency() : category.getCurrency();
            Currency inherited = shop.getCurrencies().get(identifier);
            return inherited == null ? identifier : inherited.getDisplayName();
        });
        // In the LITE edition the field still appears, but carries an error and an upgrade
        // warning.
        if (shop.getEdition() == Edition.LITE) {
            currency.addError(Translatable.key("editor.premium-only"))
                    .addWarning(Translatable.key("editor.upgrade"));
        }
        // The effective currency comes from the shop facade, covering inherited values. A warning
        // names the providing plugin when its provider reports it is unavailable.
        Currency chosen = shop.getShopFacade().currencyOf(model, item);
        if (chosen != null && !chosen.getProvider().isAvailable()) {
            currency.addWarning(Translatable.literal(
                    "Hidden until " + chosen.getPluginName() + " is installed."));
        }
        currency.setOwnerName(item.getIdentifier());
        addComponent(view, currency);
    }

    /**
     * Resolved on each call, so callers see the item's category as the model reports it now.
     */
    private Category categoryOf() {
        return model.getCategoryOf(item);
    }

    /**
     * Removes the item from its category's list and persists that category. It dereferences the
     * category without a null check.
     */
    private void remove() {
        Category category = categoryOf();
        category.getItems().remove(item);
        shop.getShopsManager().save(category);
    }

    /**
     * Forwards the change to edited with the shop and item identifiers. The category identifier is
     * null when the item has no category.
     */
    private void changed(ContainerView view, String change, Object value) {
        Category category = categoryOf();
        edited(view, model.getIdentifier(),
                category == null ? null : category.getIdentifier(),
                item.getIdentifier(), change, value);
    }

    /**
     * Persists the whole category holding the item; every field edit goes through this after the
     * item is updated.
     */
    private void save() {
        shop.getShopsManager().save(categoryOf());
    }

    /**
     * Supplies "none" in place of a missing category, for use in the currency field's key.
     */
    private String categoryId() {
        Category category = categoryOf();
        return category == null ? "none" : category.getIdentifier();
    }
}
