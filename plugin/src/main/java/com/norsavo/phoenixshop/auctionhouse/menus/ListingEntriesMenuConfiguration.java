/*
 * Holds the configurable texts that every listing page uses for its entries. These are the buy-now
 * and auction lore templates, the lines that replace the %each%, %bid% and %clicks% markers, and
 * the click hints. The field initializers are the defaults, each under an entry path. The class is
 * abstract; concrete menus pass their type, title and empty texts through the constructor to
 * AuctionListMenuConfiguration.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.List;

import lombok.Getter;

/**
 * The entry texts the listing pages share.
 */
@Getter
public abstract class ListingEntriesMenuConfiguration extends AuctionListMenuConfiguration {
    // "%clicks%" expands into one row per action available on the entry.
    @ConfigField(path = "entry.buy-now-lore")
    protected List<String> buyNowLore = Lists.newArrayList("", "&7Seller: &e%seller%", "&7Price: &c%price%",
            "%each%", "&7Ends in: &f%time%", "", "%clicks%");
    /**
     * The "%bid%" marker line becomes highestBid or startingBid, depending on whether the listing
     * has bids.
     */
    @ConfigField(path = "entry.auction-lore")
    protected List<String> auctionLore = Lists.newArrayList("", "&7Seller: &e%seller%", "%bid%",
            "&7Bids: &f%bids%", "&7Ends in: &f%time%", "", "%clicks%");
    /**
     * Only inserted for the "%each%" marker when the listing holds more than one item.
     */
    @ConfigField(path = "entry.each")
    protected String each = "&7Each: &c%each%";
    @ConfigField(path = "entry.highest-bid")
    protected String highestBid = "&7Highest bid: &c%bid% &7by &e%bidder%";
    @ConfigField(path = "entry.starting-bid")
    protected String startingBid = "&7Starting bid: &c%bid%";
    @ConfigField(path = "entry.own")
    protected String own = "&aThis is your listing.";
    /**
     * Shown to non-sellers of a buy-now listing. buy-part follows only when partial buys apply.
     */
    @ConfigField(path = "entry.clicks.buy")
    protected String clickBuy = "&6Left-Click: &eBuy it for &c%price%&e.";
    @ConfigField(path = "entry.clicks.buy-part")
    protected String clickBuyPart = "&6Right-Click: &eBuy part of the stack.";
    /**
     * %next% is the minimum next bid from AuctionManager.nextBid.
     */
    @ConfigField(path = "entry.clicks.bid")
    protected String clickBid = "&6Left-Click: &eBid &c%next%&e.";
    @ConfigField(path = "entry.clicks.bid-custom")
    protected String clickBidCustom = "&6Right-Click: &eBid a custom amount.";
    @ConfigField(path = "entry.clicks.preview")
    protected String clickPreview = "&6Shift + Left-Click: &ePreview the contents.";
    @ConfigField(path = "entry.clicks.cancel")
    protected String clickCancel = "&6Left-Click: &eCancel the listing.";
    /**
     * Replaces the cancel hint on the seller's own listing when AuctionManager.mayCancel says no.
     */
    @ConfigField(path = "entry.clicks.cannot-cancel")
    protected String cannotCancel = "&cIt has bids, so it can no longer be cancelled.";
    /**
     * Only added for viewers with the auction admin permission.
     */
    @ConfigField(path = "entry.clicks.remove")
    protected String clickRemove = "&6Press Q: &eRemove the listing.";
    /**
     * Exactly one of watch and unwatch is shown, depending on the viewer's current watch state.
     * Neither is shown to the seller or in lite mode.
     */
    @ConfigField(path = "entry.clicks.watch")
    protected String clickWatch = "&6Shift + Right-Click: &eWatch this listing.";
    @ConfigField(path = "entry.clicks.unwatch")
    protected String clickUnwatch = "&6Shift + Right-Click: &eStop watching it.";

    protected ListingEntriesMenuConfiguration(String type, String title, String emptyName, String emptyLore) {
        super(type, title, emptyName, emptyLore);
    }

}
