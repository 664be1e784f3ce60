/*
 * Builds the editor screen for the server-wide restock settings. onPrepare places toggles, text
 * fields, percentage fields and a link to the restock item list on fixed slots, and each one
 * writes its value into config() and then calls save(). The status toggle also refreshes the view,
 * so its dye icon is redrawn from the new value. The last button runs a restock at once through
 * the house's AuctionManager and tells the clicking viewer the result. Its note shows either a
 * countdown to the next automatic round or an "off" text, and both are worked out by nextRoundKey
 * and nextRoundIn each time the view is prepared.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionCommand;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.AuctionRestock;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.Material;

/**
 * The server-wide restock settings: seller name, interval, items, listing
 * duration and price changes.
 */
public class AuctionRestockLayout extends AuctionEditorScreen {

    /**
     * Upper bound for the three price-change fields, so each one ranges from 0 to 100 percent.
     */
    private static final double PERCENT = 100.0;

    /**
     * One minute in milliseconds, the shortest interval the validator accepts: a value that
     * parseDuration reads as 30000 ms is rejected, and one read as 60000 ms passes.
     */
    private static final long MINUTE = 60_000L;

    public AuctionRestockLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-restock"), parent);
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Read once so the starting icon matches the stored state (lime dye when on, gray dye when
        // off); refresh after a change rebuilds the view so the icon follows the new value.
        boolean enabled = config().isRestockEnabled();
        addComponent(view, new EditableBoolean(SlotCompound.from(2, rows()),
                createData(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                        title("auction-house", "restock-status"), description("auction-house", "restock-status")),
                label("status"), enabled)
                .setOnValueChange(value -> {
                    config().setRestockEnabled(value);
                    save();
                    refresh(view);
                }).setFixedPosition(true));
        addComponent(view, new EditableString(SlotCompound.from(3, 2), data(Material.NAME_TAG, "restock-seller"),
                label("name"), config().getRestockSellerName())
                .addValidator(value -> value != null && !value.trim().isEmpty(),
                        Translatable.key("editor.validation.not-empty"))
                .setOnValueChange(value -> {
                    // The validator has already rejected null and blank input, so the trimmed name
                    // stored here is never empty.
                    config().setRestockSellerName(value.trim());
                    save();
                }));
        // The interval must parse to at least MINUTE, and it is stored trimmed, as text rather
        // than as the parsed number.
        addComponent(view, new EditableString(SlotCompound.from(4, 2), data(Material.CLOCK, "restock-interval"),
                label("interval"), config().getRestockInterval())
                .addValidator(value -> AuctionManager.parseDuration(value) >= MINUTE,
                        Translatable.key("editor.validation.not-a-duration"))
                .setOnValueChange(value -> {
                    config().setRestockInterval(value.trim());
                    save();
                }));
        addComponent(view, new NavigableComponent(SlotCompound.from(5, 2), data(Material.CHEST, "restock-items"),
                new AuctionRestockItemsLayout(shop, this)));
        // The listing duration only has to parse to a positive length, which is looser than the
        // one-minute floor on the interval.
        addComponent(view, new EditableString(SlotCompound.from(6, 2), data(Material.COMPASS, "restock-duration"),
                label("duration"), config().getRestockDuration())
                .addValidator(value -> AuctionManager.parseDuration(value) > 0,
                        Translatable.key("editor.validation.not-a-duration"))
                .setOnValueChange(value -> {
                    config().setRestockDuration(value.trim());
                    save();
                }));
        toggle(view, SlotCompound.from(7, 2), Material.HOPPER, "restock-replace",
                config().isRestockReplaceUnsold(), value -> config().setRestockReplaceUnsold(value));
        // Each price field is bounded from 0 to PERCENT, with steps of 1 and 10 passed to the
        // number helper.
        number(view, SlotCompound.from(3, 3), Material.EMERALD, "restock-price-up", "percent",
                config().getRestockPriceUp(), 0, PERCENT, 1, 10, value -> config().setRestockPriceUp(value));
        number(view, SlotCompound.from(4, 3), Material.REDSTONE, "restock-price-down", "percent",
                config().getRestockPriceDown(), 0, PERCENT, 1, 10, value -> config().setRestockPriceDown(value));
        addFiller(view, SlotCompound.from(5, 3), Material.GRAY_STAINED_GLASS_PANE);
        number(view, SlotCompound.from(6, 3), Material.RABBIT_FOOT, "restock-price-random", "percent",
                config().getRestockPriceRandom(), 0, PERCENT, 1, 10, value -> config().setRestockPriceRandom(value));
        // The note's text key comes from nextRoundKey, and %time% is filled from nextRoundIn; both
        // are read only while the view is prepared, so the countdown shown is fixed until the next
        // refresh.
        addComponent(view, createComponent(SlotCompound.from(7, 3),
                createData(Material.FIREWORK_ROCKET, title("auction-house", "restock-now"),
                        withNote(description("auction-house", "restock-now"), true,
                                nextRoundKey(), "%time%", nextRoundIn())),
                Lists.newArrayList(ClickAction.CUSTOM("start", ClickAction.ClickType.LEFT,
                        label("restock"))), context -> {
                    // Only a left click acts, and any other click type is ignored.
                    if (!context.isLeftClick())
                        return;
                    AuctionManager manager = house.getManager();
                    // With no manager the viewer gets the failure text; otherwise the return value
                    // of manager.restock() is turned into the message by AuctionCommand.restocked.
                    context.getViewer().sendMessage(manager == null
                            ? Translations.t("auction-house.restock-failed")
                            : AuctionCommand.restocked(manager.restock()));
                    // Redraws the view so the note and countdown are worked out again after the
                    // restock.
                    refresh(view);
                }));
    }

    /**
     * Picks the "automatic-off" key when there is no manager, when restock is disabled, or when
     * nextRound() is negative; only in the remaining case is the countdown key used.
     */
    private String nextRoundKey() {
        AuctionManager manager = house.getManager();
        return manager == null || !config().isRestockEnabled()
                || manager.getServerRestock().nextRound() < 0
                ? "editor.auction-house.restock-now.automatic-off"
                : "editor.auction-house.restock-now.next";
    }

    /** The countdown to the next round; empty when there is no manager. */
    private String nextRoundIn() {
        AuctionManager manager = house.getManager();
        if (manager == null)
            return "";
        AuctionRestock restock = manager.getServerRestock();
        // Clamped at zero, so a round that is already due shows as zero instead of a negative
        // time: a nextRound() 5000 ms in the past gives duration(0).
        return Translations.duration(Math.max(0, restock.nextRound() - System.currentTimeMillis()));
    }
}
