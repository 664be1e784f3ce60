/*
 * Shows one category's shop items as a paginated editor grid, where each entry's lore sums up its
 * prices, amount, stock and restock rule. A click opens the item editor or asks to confirm a
 * delete; in reordering mode, two clicks pick two positions to swap. The list component is stored
 * in the view's metadata, so its reordering flag and pending pick survive redraws of the same
 * view. The toggle built in onPrepare flips that flag and redraws. An add tile turns the cursor
 * stack into a new item, or opens a bulk-add screen; each swap, delete or create is persisted
 * through save.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemStackUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Restock;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages the items within a specific shop category.
 * Allows adding new items, reordering them by selecting two positions to swap, and editing existing ones.
 */
public class EditorItemsLayout extends EditorFacade.EditorLayout {

    /**
     * Translation key suffixes indexed by day - 1 after the day is clamped to 1..7, so day 1 maps
     * to "sun" and day 7 to "sat".
     */
    private static final String[] WEEKDAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    private final Shop model;
    private final Category category;

    public EditorItemsLayout(PhoenixShop shop, Shop model, Category category, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.items", "%category%", category.getIdentifier()), parent);
        this.model = model;
        this.category = category;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView inventory) {
        // Reusing the list stored under this metadata key keeps the reordering flag and the
        // selected slot across updateView calls; building a fresh list here would silently drop a
        // half-finished swap.
        ItemsList list = inventory.computeMetadataIfAbsent("shop-item-list", () -> new ItemsList());
        addComponent(inventory, list);

        // Toggle for the reordering mode of the list.
        addComponent(inventory, new EditableBoolean(SlotCompound.from(3, 6),
                createData(XMaterial.REPEATER, title("items", "reorder"), description("items", "reorder")),
                label("reordering"), list.isReordering())
                .setOnValueChange(value -> {
                    // The flag changes before the redraw, so each entry re-renders with select
                    // actions instead of edit and delete actions, or the other way round.
                    list.setReordering(value);
                    inventory.updateView();
                })
                .setFixedPosition(true));
    }

    /**
     * Persists the whole category through the shops manager; it is called after each swap, delete
     * and create.
     */
    private void save() {
        shop.getShopsManager().save(category);
    }

    /** Ends a bulk edit of this list's items: the list opens again, showing the changed items. */
    void finishBulk(Player viewer) {
        open(viewer);
    }

    // -- item creation --

    private static String freeId(Category category) {
        // Starts counting at size + 1 and moves up until "item_N" is unused. For example, with 3
        // items where item_4 already exists, it returns "item_5". Lower numbers freed by deletions
        // are not reused.
        int i = category.getItems().size() + 1;
        while (category.getItem("item_" + i) != null) i++;
        return ("item_" + i);
    }

    /**
     * Creates a shop item from the item the admin held on the cursor, or an
     * iron-bars placeholder item when nothing was held.
     */
    public static ShopItem newItem(Category category, ItemStack dropped) {
        ShopItem item = new ShopItem();
        item.setIdentifier(freeId(category));
        // A null or air cursor gives the iron-bars placeholder, and no amount or item data is set
        // from the cursor.
        if (dropped == null || dropped.getType() == Material.AIR) {
            item.setMaterial(new ComplexMaterial(XMaterial.IRON_BARS.get()));
        } else {
            item.setMaterial(ComplexMaterial.of(dropped));
            // The amount is clamped so it is never below 1, even if the stack reports 0.
            item.setAmount(Math.max(1, dropped.getAmount()));
            if (dropped.hasItemMeta()) {
                // Keep the item's meta through serialization.
                item.setItemData(BukkitSerialization.serializeListToBase64(
                        Collections.singletonList(dropped)));
            }
            // The add tile checks hasPurchaseItems after this call and tells the viewer when
            // purchase items were set.
            item.seedPurchaseItems(dropped);
        }
        return item;
    }

    /**
     * A human restock summary for the item lore, or null for an unknown mode.
     */
    private static Translatable restockLine(Restock rule) {
        // Zero-padded 24-hour text, e.g. hour 7 and minute 5 give "07:05"; the daily, weekly and
        // monthly lines share it.
        String time = String.format("%02d:%02d", rule.getHour(), rule.getMinute());
        switch (rule.getMode()) {
            case AFTER:
                return Translatable.key("editor.items.value.restock.interval",
                        "%every%", rule.toString());
            case DAILY:
                return Translatable.key("editor.items.value.restock.daily", "%time%", time);
            case WEEKLY: {
                // Clamping keeps WEEKDAYS[day - 1] in bounds: a stored day of 0 shows as "sun" and
                // 9 as "sat".
                int day = Math.max(1, Math.min(7, rule.getDay()));
                return Translatable.key("editor.items.value.restock.weekly",
                        "%day%", Translations.t("editor.restock.weekdays." + WEEKDAYS[day - 1])[0],
                        "%time%", time);
            }
            case MONTHLY:
                // Monthly rules show the raw day number, with no clamping.
                return Translatable.key("editor.items.value.restock.monthly",
                        "%day%", rule.getDay(), "%time%", time);
            default:
                // A null result makes the render callback leave out the restock attribute.
                return null;
        }
    }

    /** The humanized creature type of a spawner item, or null. */
    private static String spawnerType(ItemStack item) {
        // Returns null unless the meta is a BlockStateMeta holding a CreatureSpawner with a
        // spawned type set; the entity enum name is then humanized.
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof BlockStateMeta)
                || !((BlockStateMeta) meta).hasBlockState()) {
            return null;
        }
        BlockState state = ((BlockStateMeta) meta).getBlockState();
        if (!(state instanceof CreatureSpawner)
                || ((CreatureSpawner) state).getSpawnedType() == null) {
            return null;
        }
        return StringUtil.humanize(((CreatureSpawner) state)
                .getSpawnedType().name());
    }

    private class ItemsList extends SimplePaginatedList<ShopItem> {

        @Getter private boolean reordering;
        /**
         * The slot of the first pick in reordering mode, or null when nothing is picked. The click
         * handler also uses that slot directly as an index into the category's item list.
         */
        private Integer selected;

        ItemsList() {
            // The 7x3 grid starts at slot 10, with paging controls at (1,3) and (9,3). The
            // supplier copies the category's items, so rendering works on a snapshot while clicks
            // change the live list.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(
                            PaginationSettings.ItemsAlign.LEFT,
                            SlotCompound.from(1, 3),
                            SlotCompound.from(9, 3)
                    ),
                    __ -> new ArrayList<>(category.getItems())
            );

            setOnItemRender((context, slot, vir, shopItem) -> {
                // The first pick renders as a yellow pane instead of the item, to mark the pending
                // swap.
                if (selected != null && selected == slot) {
                    vir.withItem(XMaterial.YELLOW_STAINED_GLASS_PANE.parseItem())
                            .withDisplayName(Translations.t("editor.items.selected")[0]);
                    return;
                }

                // The built item's own lore becomes the description; the editor attributes are
                // added below it.
                ItemStack displayItem = shopItem.build();
                LoreBuilder builder = LoreBuilder.builder(EditorItemsLayout.this)
                        .description(ItemStackUtil.extractRawLore(displayItem));

                String spawnerType = spawnerType(displayItem);
                if (spawnerType != null) {
                    builder.attribute(label("spawner type"), Translatable.key("editor.items.value.spawner", "%type%", spawnerType));
                }
                Currency itemCurrency = shop.getShopFacade().currencyOf(model, shopItem);
                // With no currency resolved, prices are shown with an empty symbol.
                String symbol = itemCurrency == null ? "" : shop.getCurrencies().symbol(itemCurrency.getIdentifier(), context.getViewer());

                // buy price / free
                if (shopItem.isFree()) {
                    builder.attribute(label("Buy"), Translatable.key("price.free"));
                } else if (shopItem.getBuyPrice() > 0) {
                    // With a buy price of 100 and a sale of 25, the sale line shows base 100 and
                    // price 100 * 75 / 100.0 = 75. The 100.0 keeps the division in floating point.
                    int salePercent = shop.getShopFacade().saleOf(category);
                    builder.attribute(label("Buy"), salePercent > 0
                            ? Translatable.key("editor.items.value.buy-sale",
                            "%base%", Amounts.format(shopItem.getBuyPrice()),
                            "%price%", Amounts.format(shopItem.getBuyPrice()
                                    * (100 - salePercent) / 100.0),
                            "%percent%", salePercent,
                            "%symbol%", symbol)
                            : Translatable.key("editor.items.value.buy",
                            "%price%", Amounts.format(shopItem.getBuyPrice()),
                            "%symbol%", symbol));
                }

                // sell price
                if (shopItem.getSellPrice() > 0)
                    builder.attribute(label("Sell"), Translatable.key("editor.items.value.sell", "%price%", Amounts.format(shopItem.getSellPrice()), "%symbol%", symbol));

                // amount
                builder.attribute(label("Amount"), Translatable.key("editor.items.value.amount", "%amount%", shopItem.getAmount()));

                // stock - shown only when stock-limited
                if (shopItem.isStockLimited()) {
                    // A live stock of -1 falls back to the item's configured stock.
                    int liveStock = shop.getShopFacade().stockOf(model, shopItem);
                    builder.attribute(label("stock"), Translatable.key("editor.items.value.stock",
                            "%amount%", liveStock == -1 ? shopItem.getStock() : liveStock));
                }

                Translatable summary = restockLine(shopItem.getRestockRule());
                if (summary != null)
                    builder.attribute(label("restock"), summary);
                // Reordering shows only a left-click select; otherwise left click edits and right
                // click deletes, matching the click handler below.
                builder.actions(reordering ?
                                new ClickAction[] {
                                        ClickAction.SELECT(ClickAction.ClickType.LEFT, label("position")),
                                } :
                                new ClickAction[] {
                                        ClickAction.EDIT(ClickAction.ClickType.LEFT, label("item")),
                                        ClickAction.DELETE(ClickAction.ClickType.RIGHT, label("item"))
                                }
                        );
                // The tooltip-hidden display item keeps its look, but its lore is replaced by the
                // built editor lore.
                vir
                        .withItem(EditorFacade.hideTooltips(displayItem, true))
                        .withLore(builder.build());
            });

            // In reordering mode, the first click stores the slot and redraws. The second click
            // swaps the two items and saves, e.g. picks 2 then 5 with 6 items. Clicking the same
            // slot twice, or an index past the list's end, only clears the pick.
            setOnItemClick((context, slot, item) -> {
                if (reordering) {
                    if (selected == null) {
                        selected = slot;
                        context.getContainerView().updateView();
                    } else {
                        int oldSlot = selected;
                        List<ShopItem> items = category.getItems();
                        // Cleared before the checks, so any second click ends the selection
                        // whether or not a swap happens.
                        selected = null;
                        if (oldSlot != slot && oldSlot < items.size() && slot < items.size()) {
                            Collections.swap(items, oldSlot, slot);
                            save();
                        }
                        context.getContainerView().updateView();
                    }
                    return;
                }
                // On confirm, the deletion is recorded through edited while the item is still in
                // the list, then removed, saved, and this layout reopens. Cancel reopens it
                // unchanged.
                if (context.isRightClick()) {
                    new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"),
                            item.build(), Translatable.literal(Text.itemName(item.build())),
                            Translatable.key("editor.confirm.delete-item"), () -> {
                        edited(context.getContainerView(), model.getIdentifier(), category.getIdentifier(), item.getIdentifier(), "deleted", null);
                        category.getItems().remove(item);
                        save();
                        open(context.getViewer());
                    }, () -> open(context.getViewer())).open(context.getViewer());
                } else if (context.isLeftClick()) {
                    // Left click opens the single-item editor with this layout as its parent.
                    new EditorItemLayout(shop, model, item, EditorItemsLayout.this).open(context.getViewer());
                }
            });
        }

        void setReordering(boolean reordering) {
            this.reordering = reordering;
            // Leaving reordering drops a pending pick, so no stale highlight remains when the mode
            // is toggled on again.
            if (!reordering) selected = null;
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            // While reordering, the add tile renders as air, so items can't be created mid-swap.
            if (reordering) return VirtualItem.from(XMaterial.AIR.get());
            // Multiple-item adding depends on the ADD_ITEMS screen being registered. Without it,
            // shift-click does nothing and the lore gets a premium note.
            boolean premiumMultiple = shop.getEditorScreens().has(EditorScreen.ADD_ITEMS);
            List<String> lore = new ArrayList<>(ClickActionsFacade.applyActions(
                    EditorItemsLayout.this,
                    Arrays.asList(Translations.t("editor.items.new.description")),
                    Lists.newArrayList(
                            ClickAction.CREATE(ClickAction.ClickType.LEFT, label("item")),
                            ClickAction.ADD(ClickAction.ClickType.SHIFT_LEFT, label("multiple items"))
                    )
            ));
            if (!premiumMultiple) {
                lore.add(Translations.t("editor.items.new.multiple-premium")[0]);
            }
            return VirtualItem.from(XMaterial.LIME_STAINED_GLASS_PANE.get())
                    .withDisplayName(Translations.t("editor.items.new.title")[0])
                    .withLore(lore)
                    .whenClick(click -> {
                        if (click.isShiftClick()) {
                            if (premiumMultiple) {
                                shop.getEditorScreens().create(EditorScreen.ADD_ITEMS, shop, model, category, EditorItemsLayout.this).open(click.getViewer());
                            }
                            return;
                        }

                        // the item held on the cursor, if any, becomes the new shop item
                        ItemStack dropped = click.getCursor();
                        ShopItem created = newItem(category, dropped);
                        // The cursor is cleared only when a real stack was consumed, so the held
                        // item moves into the shop instead of staying on the cursor.
                        if (dropped != null && dropped.getType() != Material.AIR) {
                            if (created.hasPurchaseItems()) {
                                click.getViewer().sendMessage(Translations.t("editor.item.added-to-purchase")[0]);
                            }
                            click.setCursor(new ItemStack(Material.AIR));
                        }
                        // The new item goes to the end of the list, and is recorded and saved
                        // before its editor opens.
                        category.getItems().add(created);
                        edited(click.getContainerView(), model.getIdentifier(), category.getIdentifier(), created.getIdentifier(), "created", null);
                        save();
                        new EditorItemLayout(shop, model, created, EditorItemsLayout.this).open(click.getViewer());
                    });
        }


    }

}
