/*
 * Builds a six-row editor screen that lists every admin sign in a paginated grid. Each entry shows
 * its mode, shop, category, item, prices and location. A left click edits the sign, a shift-left
 * click teleports to it, and a right click deletes it after a confirmation. A toggle switches the
 * list into a swap-reorder mode. The list object holds the reorder state and the held index, and
 * it is kept as view metadata, so the toggle and the list share it across redraws. A create button
 * shows the current sign count against the edition limit.
 */
package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The editor list of every admin sign, with a reorder toggle and a create button.
 */
public class AdminSignsLayout extends EditorFacade.EditorLayout {

    /**
     * Metadata key for the SignsList of a view. computeMetadataIfAbsent reuses the same list, with
     * its reordering and selected state, each time onPrepare runs for that view.
     */
    private static final String LIST = "admin-signs-list";

    private final AdminSignsManager signs;

    public AdminSignsLayout(PhoenixShop shop, AdminSignsManager signs, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.signs"), parent);
        this.signs = signs;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The list is fetched before the toggle is built, because the toggle's starting value is
        // read from list.isReordering().
        SignsList list = view.computeMetadataIfAbsent(LIST, SignsList::new);
        addComponent(view, list);

        addComponent(view, new EditableBoolean(
                SlotCompound.from(2, 6),
                createData(XMaterial.REPEATER,
                        title("signs", "reorder"),
                        description("signs", "reorder")),
                label("reordering"),
                list.isReordering()
        ).setOnValueChange(value -> {
            // The toggle flips the list's mode and redraws the view, so every entry switches
            // between reorder actions and edit/teleport/delete actions.
            list.setReordering(value);
            view.updateView();
        }).setFixedPosition(true));

        // The description note is given the current sign count and the edition's limit, with
        // shop.isLite() as the condition passed to withNote.
        addComponent(view, createComponent(SlotCompound.from(8, 6),
                createData(XMaterial.OAK_SIGN,
                        title("signs", "create"),
                        withNote(description("signs", "create"),
                                shop.isLite(), "editor.lite-limits.sign-shops",
                                "%count%", signs.all().size(),
                                "%limit%", Limits.adminSigns(shop.getEdition()))
                )).setFixedPosition(true));
    }

    private void teleport(Player viewer, AdminSign sign) {
        Location location = sign.getLocation();
        // A null location is reported with the sign's stored world name, and nothing else happens.
        if (location == null) {
            viewer.sendMessage(Translations.t("signs.world-missing", "%world%", sign.getWorld()));
            return;
        }
        Location from = viewer.getLocation();
        // Shifts half a block on X and Z so the player lands on the block centre, for example 10,
        // 64, -3 becomes 10.5, 64, -2.5. The viewer's own yaw and pitch are copied so they keep
        // facing the same way.
        location.add(0.5, 0, 0.5);
        location.setYaw(from.getYaw());
        location.setPitch(from.getPitch());
        // The inventory is closed before the teleport is handed to the scheduler.
        viewer.closeInventory();
        shop.getScheduler().teleport(viewer, location);
        viewer.sendMessage(Translations.t("signs.teleported", "%sign_name%", sign.getName()));
    }

    private void delete(Player viewer, AdminSign sign) {
        // The confirm callback calls signs.delete and then signs.clear, and then reopens this
        // list. Cancelling only reopens the list.
        new ConfirmLayout(shop,
                Translatable.key("editor.titles.confirm"),
                sign.getIcon().parseItem(),
                Translatable.literal(Text.color(sign.getName())),
                Translatable.key("editor.signs.delete"),
                () -> {
                    signs.delete(sign);
                    signs.clear(sign);
                    open(viewer);
                }, () -> open(viewer)).open(viewer);
    }

    /**
     * Adds the buy and sell prices that apply to the sign's mode; a free item
     * shows "free" as its buy price.
     */
    private void prices(LoreBuilder lore, AdminSign sign, Player viewer) {
        ShopItem item = signs.itemOf(sign);
        Shop model = shop.getShopsManager().get(sign.getShop());
        // Adds no price lines when the sign has no linked item or its shop id does not resolve.
        if (item == null || model == null) return;

        Currency currency = shop.getShopFacade().currencyOf(model, item);
        // Without a currency the symbol is empty, so prices are shown bare.
        String symbol = currency == null ? "" : shop.getCurrencies().symbol(currency.getIdentifier(), viewer);

        // A free item is checked first, so it shows "free" whatever its buy price. Buy lines
        // appear for every mode except SELL.
        if (sign.getMode() != SignMode.SELL && item.isFree()) {
            lore.attribute(label("buy"), Translatable.key("price.free"));
        } else if (sign.getMode() != SignMode.SELL && item.getBuyPrice() > 0) {
            lore.attribute(label("buy"), Translatable.key("editor.items.value.buy",
                    "%price%", Amounts.format(item.getBuyPrice()),
                    "%symbol%", symbol));
        }
        // A sell line needs a positive sell price and any mode but BUY. For example, a BUY sign
        // with buy 5 and sell 2 shows only the buy line.
        if (sign.getMode() != SignMode.BUY && item.getSellPrice() > 0) {
            lore.attribute(label("sell"), Translatable.key("editor.items.value.sell",
                    "%price%", Amounts.format(item.getSellPrice()),
                    "%symbol%", symbol));
        }
    }

    private String itemName(AdminSign sign) {
        ShopItem item = signs.itemOf(sign);
        // An unlinked sign falls back to its raw stored item value, or to the not-set label.
        if (item == null) return dash(sign.getItem());
        return Text.itemName(item.build());
    }

    private static String dash(String value) {
        // Null and empty both map to the first line of the "labels.not-set" translation.
        return value == null || value.isEmpty() ? Translations.t("labels.not-set")[0] : value;
    }

    /**
     * The list itself. Reordering is a mode toggled by the button beside it:
     * the first sign clicked is held, the second swaps with it.
     */
    private class SignsList extends SimplePaginatedList<AdminSign> {

        /**
         * True while clicks swap positions instead of editing, teleporting or deleting.
         */
        @lombok.Getter
        private boolean reordering;
        /**
         * Index of the entry held by the first reorder click, or null when no entry is held.
         */
        private Integer selected;

        SignsList() {
            // The data supplier re-reads signs.all() from the manager, so swaps and deletions
            // appear on the next redraw.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    container -> signs.all());

            setOnItemRender((context, index, virtual, sign) -> {
                // The held entry is drawn as a yellow pane with no details until the second click
                // releases it.
                if (selected != null && selected == index) {
                    virtual.withItem(XMaterial.YELLOW_STAINED_GLASS_PANE.parseItem())
                            .withDisplayName(Translations.t("editor.signs.selected")[0]);
                    return;
                }

                LoreBuilder lore = LoreBuilder.builder(AdminSignsLayout.this)
                        .attribute(label("mode"), Translations.t("adminsigns.modes." + sign.getMode().name().toLowerCase(Locale.ROOT))[0])
                        .attribute(label("shop"), dash(sign.getShop()))
                        .attribute(label("category"), dash(sign.getCategory()))
                        .attribute(label("item"), itemName(sign));
                prices(lore, sign, context.getViewer());

                virtual.withItem(sign.getIcon().parseItem())
                        .withDisplayName(Translations.t("editor.signs.sign.title",
                                "%name%", sign.getName(),
                                "%id%", sign.getId())[0])
                        .withLore(lore
                                .attribute(label("location"), sign.getWorld() + " "
                                        + sign.getX() + ", " + sign.getY() + ", " + sign.getZ(), true)
                                .actions(reordering
                                        ? new ClickAction[]{ClickAction.SELECT(ClickAction.ClickType.LEFT, label("position"))}
                                        : new ClickAction[]{ClickAction.EDIT(ClickAction.ClickType.LEFT, label("sign")),
                                        new ClickAction(ClickAction.ClickType.SHIFT_LEFT, label("teleport")),
                                        ClickAction.DELETE(ClickAction.ClickType.RIGHT, label("sign"))})
                                .error(() -> signs.itemOf(sign) == null,
                                        Translatable.key("editor.signs.not-linked"))
                                .build());
            });

            setOnItemClick((context, index, sign) -> {
                Player viewer = context.getViewer();
                if (reordering) {
                    // The first reorder click only holds the index and redraws.
                    if (selected == null) {
                        selected = index;
                        context.getContainerView().updateView();
                        return;
                    }
                    // The held index is cleared before the swap check, so the next click starts a
                    // new pair. Clicking the held entry again just releases it. The size check
                    // skips a held index that no longer exists because the list shrank. For
                    // example, holding 2 and then clicking 5 swaps those two signs.
                    int from = selected;
                    selected = null;
                    List<AdminSign> ordered = signs.all();
                    if (from != index && from < ordered.size()) {
                        signs.swap(ordered.get(from), sign);
                    }
                    context.getContainerView().updateView();
                    return;
                }
                // A shift-right click does nothing. Only a shift-left click teleports.
                if (context.isShiftClick()) {
                    if (context.isLeftClick()) teleport(viewer, sign);
                    return;
                }
                if (context.isRightClick()) {
                    delete(viewer, sign);
                } else if (context.isLeftClick()) {
                    // Opens the single-sign editor with false as its fourth argument and this list
                    // as its parent.
                    new AdminSignLayout(shop, signs, sign, false, AdminSignsLayout.this).open(viewer);
                }
            });
        }

        void setReordering(boolean reordering) {
            this.reordering = reordering;
            // Turning reordering off drops any held entry, so a stale index is never drawn or
            // swapped later.
            if (!reordering) selected = null;
        }
    }
}
