/*
 * Builds a six-row editor screen for one shop item, with components for the stack, sell item,
 * prices, limits, match rule, currency and pinned slot, links to sub-screens, and a bottom row of
 * enabled, id, copy and delete controls. Each edit writes straight into the ShopItem, reports
 * through changed, which passes the shop, category and item identifiers to edited, and then saves
 * the item's category. The category is not stored but looked up from the Shop on each call through
 * categoryOf. Warnings are computed once, while the screen is prepared, so handlers that change
 * warned state, such as the sell item and the slot, reopen the screen to rebuild them.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.PurchaseItem;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import org.bukkit.Material;

/**
 * The editor screen for a single {@link ShopItem}.
 * <p>
 * Deleting the item, or copying it, happens here too.
 */
public class EditorItemLayout extends EditorFacade.EditorLayout {
    /**
     * The label naming the shop's own currency as fallback.
     */
    private static final String SHOP_CURRENCY = "(the shop's)";

    /**
     * The shop that owns the item; it supplies the category lookup, the shop identifier and the
     * fallback currency.
     */
    private final Shop model;
    /**
     * The item being edited; every component reads and writes this same instance.
     */
    private final ShopItem item;

    public EditorItemLayout(PhoenixShop shop, Shop model, ShopItem item, ContainerLayout parent) {
        // The title needs the item's category when the screen is built, so the item must belong to
        // a category of model at that point.
        super(shop, Translatable.key("editor.titles.item",
                "%category%", model.getCategoryOf(item).getIdentifier(),
                "%item%", item.getIdentifier()), parent);
        this.model = model;
        this.item = item;
    }

    @Override
    protected int rows() {
        // Six rows leave room for the fixed controls placed in row 6.
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Left click opens the display editor, right click gives the viewer a freshly built copy
        // of the item, and placing a stack replaces the item.
        addComponent(view, new ItemSlotField(SlotCompound.from(5, 1),
                createData(Material.AIR, title("item", "item"),
                        description("item", "item", "%amount%", item.getAmount())),
                item.build()
        ).setClickAction(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("item")),
                (editable, context) -> new EditorItemDisplayLayout(shop, model, item, this)
                        .open(context.getViewer())
        ).setClickAction(ClickAction.RECEIVE(ClickAction.ClickType.RIGHT, label("item")),
                (editable, context) -> context.getViewer().getInventory().addItem(item.build())
        ).setOnValueChange(value -> {
            // The item is replaced first, so seeding works from the new stack.
            item.replaceItem(value);

            // Tell the editor when the new item was also added to the purchase items.
            if (item.seedPurchaseItems(value)) {
                // Only the first line of the translated message is sent.
                view.getViewer().sendMessage(Translations.t("editor.item.added-to-purchase")[0]);
            }

            changed(view, "item", value == null ? null : value.getType().name());
            save();
        }));

        NavigableComponent purchase = new NavigableComponent(SlotCompound.from(2, 3),
                createData(Material.ORANGE_SHULKER_BOX, title("item", "purchase-items"),
                        description("item", "purchase-items")),
                new EditorItemPurchaseLayout(shop, model, item, this));

        // A buy price with nothing given anywhere is worth flagging; a sell-only
        // item (buy price 0) is fine without purchase items.
        if ((item.getBuyPrice() > 0.0 || item.isFree()) && !item.givesSomething()) {
            // For example, a buy price of 5.0 with givesSomething() false is flagged, while an
            // item with price 0.0 that is not free is not.
            purchase.addWarning(Translatable.key("editor.item.nothing-given"));
        }
        addComponent(view, purchase);

        // The same commands layout serves both lists, and the boolean picks purchase (false) or
        // sell (true) commands.
        addComponent(view, new NavigableComponent(SlotCompound.from(3, 3),
                createData(Material.COMMAND_BLOCK, title("item", "purchase-commands"),
                        description("item", "purchase-commands")),
                new EditorItemCommandsLayout(shop, model, item, false, this)));
        addComponent(view, new NavigableComponent(SlotCompound.from(4, 3),
                createData(Material.CHAIN_COMMAND_BLOCK, title("item", "sell-commands"),
                        description("item", "sell-commands")),
                new EditorItemCommandsLayout(shop, model, item, true, this)));

        // Prices are edited as text: format shows the current value, isValid gates input, and
        // parse runs only on text that passed.
        addComponent(view, new EditableString(SlotCompound.from(3, 4),
                createData(Material.GOLD_INGOT, title("item", "buy-price"),
                        description("item", "buy-price")),
                label("buy price"), Amounts.format(item.getBuyPrice())
        ).addValidator(Amounts::isValid, Translatable.key("editor.validation.not-an-amount"))
                .setOnValueChange(value -> {
                    item.setBuyPrice(Amounts.parse(value));
                    changed(view, "buy-price", value);
                    save();
                }));
        // Same text round trip as the buy price.
        addComponent(view, new EditableString(SlotCompound.from(4, 4),
                createData(Material.EMERALD, title("item", "sell-price"),
                        description("item", "sell-price")),
                label("sell price"), Amounts.format(item.getSellPrice())
        ).addValidator(Amounts::isValid, Translatable.key("editor.validation.not-an-amount"))
                .setOnValueChange(value -> {
                    item.setSellPrice(Amounts.parse(value));
                    changed(view, "sell-price", value);
                    save();
                }));

        addSellItem(view);
        // CLAMP keeps input within -1..100000, and the callback folds 0 into -1: 0 is stored as
        // -1, 64 stays 64.
        addComponent(view, new EditableNumber<>(SlotCompound.from(7, 3),
                createData(Material.HOPPER, title("item", "max-per-purchase"),
                        description("item", "max-per-purchase")),
                label("amount"), item.getMaxPerPurchase()
        ).addModifier(ObjectModifiers.CLAMP(-1, 100_000))
                .setOnValueChange(value -> {
                    // Anything not positive is stored as -1.
                    item.setMaxPerPurchase(value.intValue() <= 0 ? -1 : value.intValue());
                    // The stored value is reported, so entering 0 is logged as -1.
                    changed(view, "max-per-purchase", item.getMaxPerPurchase());
                    save();
                }));
        addComponent(view, new EditableNumber<>(SlotCompound.from(8, 3),
                createData(Material.DROPPER, title("item", "min-sell"),
                        description("item", "min-sell")),
                label("items"), item.getMinSell()
        ).addModifier(ObjectModifiers.CLAMP(-1, 100_000))
                .setOnValueChange(value -> {
                    // Same rule as the purchase limit: values of 0 or less become -1.
                    item.setMinSell(value.intValue() <= 0 ? -1 : value.intValue());
                    changed(view, "min-sell", item.getMinSell());
                    save();
                }));
        // The options are every MatchRule constant in declaration order, each shown through
        // StringUtil.humanize.
        addComponent(view, new EditableListSingleOption<>(SlotCompound.from(6, 4),
                createData(Material.COMPARATOR, title("item", "selling-rule"),
                        description("item", "selling-rule")),
                java.util.Arrays.asList(MatchRule.values()), item.getMatchRule()
        ).setItemFormatter(rule -> Translatable.literal(StringUtil.humanize(rule)))
                .setOnOptionChange(value -> {
                    item.setMatchRule(value);
                    changed(view, "selling-rule", value);
                    save();
                }));

        addCurrency(view);
        addSlot(view);
        // The stock and requirements screens come from the editor screen registry; addScreen
        // places whatever create returns for that key.
        addScreen(view, SlotCompound.from(7, 4), EditorScreen.STOCK,
                shop.getEditorScreens().create(EditorScreen.STOCK, shop, model, item, this));
        addComponent(view, new NavigableComponent(SlotCompound.from(8, 4),
                createData(Material.KNOWLEDGE_BOOK, title("item", "extra"),
                        description("item", "extra")),
                new EditorItemExtraLayout(shop, model, item, this)));
        addScreen(view, SlotCompound.from(6, 3), EditorScreen.REQUIREMENTS,
                shop.getEditorScreens().create(EditorScreen.REQUIREMENTS, shop, model, item, this));

        addComponent(view, new EditableBoolean(SlotCompound.from(2, 6),
                createData(item.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE, title("item", "enabled"),
                        description("item", "enabled")),
                label("enabled"), item.isEnabled()
        ).setOnValueChange(value -> {
            item.setEnabled(value);
            changed(view, "enabled", value);
            save();
        }).setFixedPosition(true));

        // Input must be non-blank, and no other item in the category may use it; the item's own id
        // passes even in a different case.
        addComponent(view, new EditableString(SlotCompound.from(3, 6),
                createData(Material.NAME_TAG, title("item", "id"),
                        description("item", "id")),
                label("identifier"), item.getIdentifier()
        ).addValidator(input -> !input.trim().isEmpty(), Translatable.key("editor.validation.not-empty"))
                .addModifier(ObjectModifiers.ID_NORMALIZER)
                .addValidator(input -> categoryOf().getItem(input) == null
                                || input.equalsIgnoreCase(item.getIdentifier()),
                        Translatable.key("editor.validation.item-id-taken"))
                .setOnValueChange(value -> {
                    // The old id is captured before setIdentifier, so the report reads like "sword
                    // -> long_sword".
                    String was = item.getIdentifier();
                    item.setIdentifier(value);
                    changed(view, "id", was + " -> " + value);
                    save();
                }).setFixedPosition(true));

        // The copy/move screen receives both this screen's parent and this screen.
        addComponent(view, teaser(new NavigableComponent(SlotCompound.from(8, 6),
                createData(Material.OAK_SIGN, title("item", "copy-move"),
                        description("item", "copy-move")),
                new EditorItemCopyLayout(shop, model, item, getParent(), this)),
                "editor-clone").setFixedPosition(true));

        // Delete goes through a confirmation screen: confirming reports, removes and returns to
        // the parent, and cancelling reopens this screen.
        addComponent(view, createComponent(SlotCompound.from(7, 6),
                createData(Material.BARRIER, title("item", "delete"),
                        description("item", "delete")),
                Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("item"))),
                context -> new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"),
                        item.build(), Translatable.literal(Text.itemName(item.build())),
                        Translatable.key("editor.confirm.delete-item"), () -> {
                    // The change is reported while the item is still in its category's item list,
                    // before remove takes it out.
                    changed(view, "deleted", null);
                    remove();
                    // The parent opens because this screen's item is no longer in its category.
                    getParent().open(context.getViewer());
                }, () -> open(context.getViewer())).open(context.getViewer())
        ));
    }

    /**
     * The slot for the item taken per sale. Clicking it opens the sell item's own
     * editor, creating one from the item when none is set yet.
     */
    private void addSellItem(ContainerView view) {
        // Left click makes sure a sell item exists, creating one from the item's own build and
        // saving it first, so the editor always receives a non-null sell item.
        addComponent(view, new ItemSlotField(SlotCompound.from(5, 3),
                createData(Material.AIR, title("item", "sell-item"),
                        description("item", "sell-item", "%amount%", item.getSellAmount())),
                item.buildSellItem()
        ).setClickAction(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("item")), (editable, context) -> {
            if (item.getSellItem() == null) {
                item.setSellItem(PurchaseItem.from(item.build()));
                save();
            }

            new EditorPurchaseItemLayout(shop, model, item, item.getSellItem(), true, this)
                    .open(context.getViewer());
        }).setClickAction(ClickAction.RECEIVE(ClickAction.ClickType.RIGHT, label("item")),
                (editable, context) -> context.getViewer().getInventory().addItem(item.buildSellItem())
        ).setOnValueChange(value -> {
            if (value == null || value.getType().isAir()) {
                // An empty slot leaves the sell item as it is.
                return;
            }

            // The placed stack is cloned, so later changes to it in the inventory do not reach the
            // stored sell item.
            item.setSellItem(PurchaseItem.from(value.clone()));
            changed(view, "sell-item", value.getType().name());
            save();
            // The reopen is scheduled on the sync scheduler for the viewer, so the slot and its
            // amount text are rebuilt from the new sell item.
            shop.getScheduler().runSync(view.getViewer(), () -> open(view.getViewer()));
        }));
    }

    private void addCurrency(ContainerView view) {
        // The key combines the shop, category and item ids: shop "main", category "tools" and item
        // "pick" give "item_main_tools_pick", with "none" for a missing category. An empty chosen
        // value means no own currency and is logged with the SHOP_CURRENCY label.
        CurrencyField currency = new CurrencyField(shop, this, SlotCompound.from(2, 4),
                createData(Material.SUNFLOWER, title("item", "currency"),
                        description("item", "currency")),
                true, true, "item_" + model.getIdentifier() + "_" + categoryId()
                + "_" + item.getIdentifier(),
                item.getCurrency(), value -> {
                    item.setCurrency(value);
                    changed(view, "currency", value.isEmpty() ? SHOP_CURRENCY : value);
                    save();
                });

        // The currency used when none is set: the category's, else the shop's.
        currency.setInherited(() -> {
            // For example, with the category currency empty and the shop's set to "coins", "coins"
            // is looked up; its display name shows if it is registered, otherwise the raw
            // identifier does.
            Category category = categoryOf();
            String identifier = category == null || category.getCurrency().isEmpty()
                    ? model.getCurrency() : category.getCurrency();
            com.norsavo.phoenixshop.economy.Currency inherited = shop.getCurrencies().get(identifier);

            return inherited == null ? identifier : inherited.getDisplayName();
        });

        // Warn when the chosen currency's plugin is not available.
        com.norsavo.phoenixshop.economy.Currency chosen = shop.getShopFacade().currencyOf(model, item);
        // No warning is shown when currencyOf finds no currency.
        if (chosen != null && !chosen.getProvider().isAvailable()) {
            currency.addWarning(Translatable.key("editor.validation.hidden-until-installed",
                    "%plugin%", chosen.getPluginName()));
        }

        teaser(currency, "item-currency");
        currency.setOwnerName(item.getIdentifier());
        addComponent(view, currency);
    }

    private void addSlot(ContainerView view) {
        Category category = categoryOf();
        // Slots are row-major over 9 columns, so slot 20 shows as row 3 (20 / 9 + 1) and column 3
        // (20 % 9 + 1).
        String where = item.isPinned()
                ? Translations.t("editor.item.slot.pinned", "%page%", item.getPage(),
                "%row%", item.getSlot() / 9 + 1, "%column%", item.getSlot() % 9 + 1)[0]
                : Translations.t("editor.item.slot.unpinned")[0];

        // The right-click clear action is offered only while the item is pinned.
        ClickableComponent<?> slot = createComponent(SlotCompound.from(5, 4),
                createData(Material.ITEM_FRAME, title("item", "slot"),
                        description("item", "slot", "%slot%", where)),
                item.isPinned()
                        ? Lists.newArrayList(
                        ClickAction.CHOOSE(ClickAction.ClickType.LEFT, label("slot")),
                        ClickAction.CLEAR(ClickAction.ClickType.RIGHT, label("slot")))
                        : Lists.newArrayList(
                        ClickAction.CHOOSE(ClickAction.ClickType.LEFT, label("slot"))),
                context -> {
                    // A right click unpins a pinned item, saves, and reopens the screen to refresh
                    // the text; on an unpinned item it does nothing.
                    if (context.isRightClick()) {
                        if (item.isPinned()) {
                            item.unpin();
                            changed(view, "slot", null);
                            save();
                            open(context.getViewer());
                        }
                        return;
                    }

                    // The slot picker opens on the pinned page, or on page 1 when the item is not
                    // pinned.
                    new EditorItemSlotLayout(shop, model, item,
                            item.isPinned() ? item.getPage() : 1, this)
                            .open(context.getViewer());
                });

        // binarySearch gives a meaningful result only on an ascending array; a negative result
        // means the pinned slot is not among the category's item slots.
        if (item.isPinned() && category != null
                && java.util.Arrays.binarySearch(
                EditorItemSlotLayout.itemSlots(shop, model, category), item.getSlot()) < 0) {
            slot.addWarning(Translatable.key("editor.item.slot.not-an-item-slot"));
        }
        addComponent(view, slot);
    }

    /**
     * This returns null when no category of model holds the item; changed and categoryId handle
     * that case, while save and remove expect a category.
     */
    private Category categoryOf() {
        return model.getCategoryOf(item);
    }

    /**
     * Removes the item from the model and saves the category.
     */
    private void remove() {
        Category category = categoryOf();
        // The item is removed from the category's list by ShopItem equality, then the category is
        // saved without it.
        category.getItems().remove(item);
        shop.getShopsManager().save(category);
    }

    private void changed(ContainerView view, String change, Object value) {
        Category category = categoryOf();
        // A missing category is reported with a null identifier.
        edited(view, model.getIdentifier(), category == null ? null : category.getIdentifier(),
                item.getIdentifier(), change, value);
    }

    private void save() {
        shop.getShopsManager().save(categoryOf());
    }

    private String categoryId() {
        Category category = categoryOf();

        // The "none" fallback keeps the currency key well formed when the item has no category.
        return category == null ? "none" : category.getIdentifier();
    }
}
