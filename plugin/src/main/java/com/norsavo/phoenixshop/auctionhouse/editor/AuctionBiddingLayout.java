/*
 * Builds the editor screen for the auction bidding and sniping settings: four numeric or amount
 * controls on row 2, a toggle and a line list on row 3, and two filler panes on row 3. Each
 * control takes its starting value from config() and hands every edit to the matching config
 * setter.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.Material;

/** The bidding and sniping rules. */
public class AuctionBiddingLayout extends AuctionEditorScreen {

    /**
     * Upper bound for the bid-percent control, so the value stays between 0 and 100.
     */
    private static final double PERCENT = 100.0;
    /**
     * Shared cap, in seconds, for both the snipe window and the snipe extension.
     */
    private static final int MAX_SNIPE = 600;

    public AuctionBiddingLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-bidding"), parent);
    }

    @Override
    public void onPrepare(ContainerView view) {
        number(view, SlotCompound.from(3, 2), Material.EXPERIENCE_BOTTLE,
                "bid-percent", "percent", config().getBidPercent(), 0, PERCENT, 1, 5,
                value -> config().setBidPercent(value));
        amount(view, SlotCompound.from(4, 2), Material.GOLD_NUGGET,
                "bid-minimum", config().getBidMinimum(), value -> config().setBidMinimum(value));
        // The setter takes an int, so the cast truncates the edited value; for example, 42.7 is
        // stored as 42.
        number(view, SlotCompound.from(6, 2), Material.CLOCK,
                "snipe-window", "seconds", config().getSnipeWindow(), 0, MAX_SNIPE, 5, 30,
                value -> config().setSnipeWindow((int) value));
        // Uses the same 0 to MAX_SNIPE range as the snipe window, so an extension can never exceed
        // 600 seconds.
        number(view, SlotCompound.from(7, 2), Material.REPEATER,
                "snipe-extend", "seconds", config().getSnipeExtend(), 0, MAX_SNIPE, 5, 30,
                value -> config().setSnipeExtend((int) value));

        addFiller(view, SlotCompound.from(3, 3), Material.GRAY_STAINED_GLASS_PANE);
        addFiller(view, SlotCompound.from(7, 3), Material.GRAY_STAINED_GLASS_PANE);

        toggle(view, SlotCompound.from(4, 3), Material.SHIELD,
                "cancel-with-bids", config().isCancelWithBids(), value -> config().setCancelWithBids(value));
        // The edited reminder lines go through durationsOnly before they are stored, so the config
        // receives the filtered list rather than the raw input.
        addComponent(view, lines(SlotCompound.from(6, 3), Material.BELL, "ending-reminders",
                config().getEndingReminders(), value -> config().setEndingReminders(durationsOnly(value))));
    }
}
