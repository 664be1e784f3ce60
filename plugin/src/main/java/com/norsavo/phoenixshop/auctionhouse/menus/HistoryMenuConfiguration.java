/*
 * Holds the defaults for the history menu: the lore templates for bought and sold entries, plus
 * the labels put in for %type%. The constructor passes the menu type, title and empty texts up,
 * turns refresh off, and sets the bar to two slot ranges around slot 49.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.List;

import lombok.Getter;

@Getter
public class HistoryMenuConfiguration extends AuctionListMenuConfiguration {
    @ConfigField(path = "entry.bought-lore")
    protected List<String> boughtLore;
    @ConfigField(path = "entry.sold-lore")
    protected List<String> soldLore;
    @ConfigField(path = "entry.auction")
    protected String auction;
    @ConfigField(path = "entry.buy-now")
    protected String buyNow;

    public HistoryMenuConfiguration() {
        super("AUCTION_HISTORY", "Auction History", "&cNo History Yet", "&7Your purchases and sales show up here.");
        // Refresh is off, so the page keeps the sales list it was opened with.
        this.settings.setRefreshEnabled(false);
        // The bar takes the ranges 45–48 and 50–53, leaving slot 49 out of both.
        bar(SlotCompound.fromRange(45, 48).with(SlotCompound.fromRange(50, 53)));

        // HistoryLayout fills %player%, %price%, %type% and %age%; %player% is the other party's
        // name.
        this.boughtLore = Lists.newArrayList("", "&aBought &7from &e%player%", "&7Paid: &c%price%",
                "&7Type: &f%type%", "&7%age% ago");
        this.soldLore = Lists.newArrayList("", "&cSold &7to &e%player%", "&7Got: &a%price%",
                "&7Type: &f%type%", "&7%age% ago");
        this.auction = "Auction";
        this.buyNow = "Buy it now";
    }

    @Override
    public HistoryMenuConfiguration clone() {
        // Returns a new instance carrying only the constructor defaults, not this instance's field
        // values.
        return new HistoryMenuConfiguration();
    }

}
