/*
 * Edits one restock entry by its id in the parent list's entry map instead of holding the entry
 * object. Each preparation looks the entry up again through entry(), so an id that was removed
 * produces no components. Component callbacks change the AuctionRestockItem in place, then call
 * save(); the status, item and price editors also refresh the view. The replace action reads the
 * player's main hand and hands it to AuctionRestockItemsLayout.fillFrom. Deletion goes through a
 * ConfirmLayout: accepting removes the id, saves and goes back to the parent, and cancelling
 * reopens this screen.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionRestockItem;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A single restock entry: its status, which item it is, the amount, the base/min/max prices and
 * the stock. The item is set by holding the stack and pressing the Replace slot.
 */
public class AuctionRestockItemLayout extends AuctionEditorScreen {

    /**
     * Upper bound of the amount editor; the list's icon code separately clamps to the resolved
     * item's own max stack size.
     */
    private static final int MAX_AMOUNT = 64;

    /**
     * Key into list.entries(); it is also put into the title through the %item% placeholder.
     */
    private final String id;
    /**
     * The parent list screen, used both as the navigation parent and as the owner of the entry map
     * and the icon and price helpers.
     */
    private final AuctionRestockItemsLayout list;

    public AuctionRestockItemLayout(PhoenixShop shop, String id, AuctionRestockItemsLayout list) {
        super(shop, Translatable.key("editor.titles.auction-restock-item", "%item%", id), list);
        this.id = id;
        this.list = list;
    }

    /**
     * Returns null once the id has been removed from the map, for example after a confirmed
     * delete.
     */
    private AuctionRestockItem entry() {
        return list.entries().get(id);
    }

    @Override
    public void onPrepare(ContainerView view) {
        AuctionRestockItem restock = entry();
        // For a removed id none of this screen's components are added, so reopening it does not
        // fail on null.
        if (restock == null) {
            return; // deleted
        }

        // On/off toggle.
        addComponent(view, new EditableBoolean(
                SlotCompound.from(2, rows()),
                createData(
                        restock.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                        title("auction-house", "restock-entry-status"),
                        description("auction-house", "restock-entry-status")
                ),
                label("status"),
                restock.isEnabled()
        )
                .setOnValueChange(value -> {
                    // The dye material was picked from the old value when the screen was prepared,
                    // so the refresh is what lets the icon switch between lime and gray.
                    restock.setEnabled(value);
                    save();
                    refresh(view);
                })
                .setFixedPosition(true));

        // The item shown read-only; a click replaces it with whatever stack is held.
        addComponent(view, createComponent(
                SlotCompound.from(2, 2),
                createData(
                        list.iconOf(restock),
                        title("auction-house", "restock-entry-item"),
                        description("auction-house", "restock-entry-item")
                ),
                Lists.newArrayList(ClickAction.REPLACE(ClickAction.ClickType.LEFT, label("item"))),
                click -> {
                    // Only left clicks act, which matches the single LEFT replace action shown in
                    // the lore; the refresh redraws the icon from the new item data.
                    if (click.isLeftClick()) {
                        replace(click.getViewer(), restock);
                        refresh(view);
                    }
                }
        ));

        // Amount, capped at a full stack.
        number(view, SlotCompound.from(3, 2), Material.HOPPER, "restock-entry-amount", "amount",
                restock.getAmount(), 1, MAX_AMOUNT, 1, 8,
                value -> restock.setAmount((int) value));

        // The base price, typed as a free-form amount.
        addComponent(view, new EditableString(
                SlotCompound.from(5, 2),
                createData(
                        Material.GOLD_INGOT,
                        title("auction-house", "restock-entry-price"),
                        withNote(description("auction-house", "restock-entry-price"), true,
                                "editor.auction-house.restock-entry-price.current", "%price%",
                                list.currentPrice(id))
                ),
                label("price"),
                Amounts.format(restock.getPrice())
        )
                .addValidator(value -> Amounts.isValid(value) && Amounts.parse(value) > 0,
                        Translatable.key("editor.validation.not-an-amount"))
                .setOnValueChange(value -> {
                    // The validator above only passes values that parse to more than zero, so text
                    // such as 0 or something that is not an amount fails it.
                    restock.setPrice(Amounts.parse(value));
                    save();
                    refresh(view);
                }));

        // Stock target.
        number(view, SlotCompound.from(5, 3), Material.BARREL, "restock-entry-stock", "stock",
                restock.getStock(), 1, 100, 1, 5,
                value -> restock.setStock((int) value));

        // Negative min and max prices are raised to 0 before they are stored, so -5 becomes 0.
        amount(view, SlotCompound.from(7, 2), Material.GOLD_NUGGET, "restock-entry-min",
                restock.getMinPrice(), value -> restock.setMinPrice(Math.max(0, value)));
        amount(view, SlotCompound.from(8, 2), Material.GOLD_BLOCK, "restock-entry-max",
                restock.getMaxPrice(), value -> restock.setMaxPrice(Math.max(0, value)));

        // Delete the entry, behind a confirmation.
        addComponent(view, createComponent(
                SlotCompound.from(8, rows()),
                data(Material.BARRIER, "restock-entry-delete"),
                Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("item"))),
                click -> {
                    // Right clicks and any other click type do nothing here.
                    if (!click.isLeftClick()) {
                        return;
                    }
                    // The confirm screen previews the entry icon and its id; the first callback
                    // runs on confirm, the second on cancel.
                    new ConfirmLayout(
                            shop,
                            Translatable.key("editor.titles.confirm"),
                            list.iconOf(restock),
                            Translatable.literal(id),
                            Translatable.key("editor.confirm.delete-auction-restock-item"),
                            () -> {
                                // Removing by id is enough, because later preparations of this
                                // screen find no entry and the list reads its key set again.
                                list.entries().remove(id);
                                save();
                                // The parent is the list given to the constructor, so the player
                                // lands back on the entry list.
                                getParent().open(click.getViewer());
                            },
                            () -> this.open(click.getViewer())
                    ).open(click.getViewer());
                }
        ).setFixedPosition(true));
    }

    /** Replace the entry's item with what the player holds (its stock amount is kept). */
    private void replace(Player viewer, AuctionRestockItem restock) {
        ItemStack held = viewer.getInventory().getItemInMainHand();
        // An empty hand (null, air or a zero amount) only produces a message, and the entry keeps
        // its previous item.
        if (held == null || held.getType().isAir() || held.getAmount() <= 0) {
            viewer.sendMessage(Translations.t("auction-house.restock-empty-hand"));
            return;
        }
        // fillFrom overwrites only the item and item-data fields; the amount, prices and stock on
        // the entry stay as they were.
        AuctionRestockItemsLayout.fillFrom(restock, held, new ItemKeys(shop.getHookRegistry()));
        save();
    }
}
