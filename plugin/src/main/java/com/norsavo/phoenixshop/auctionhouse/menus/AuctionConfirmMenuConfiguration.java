/*
 * Builds the confirmation menu settings for one auction action. The chosen Kind supplies the menu
 * type suffix, the title, the accept-button text and the single lore line under the item, and the
 * constructor writes them into the settings, decline, accept and item parts inherited from the
 * parent configuration. clone builds a fresh instance from the same Kind instead of copying
 * fields, so later edits to the original's settings are not carried over.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.menus.ConfirmMenuConfiguration;

/** One layout for all four confirmations (buy, bid, cancel, remove). */
public class AuctionConfirmMenuConfiguration extends ConfirmMenuConfiguration {

    /** Each kind points to its own file and caption. */
    public enum Kind {
        /**
         * Arguments are, in order, the file path, the title, the accept lore text and the item's
         * lore line; %price% and %seller% stay in the text as placeholders.
         */
        BUY("auction-house/confirm-buy", "Confirm Purchase", "Buy it.", "&7Price: &c%price%"),
        BID("auction-house/confirm-bid", "Confirm Bid", "Place the bid.", "&7Your bid: &c%price%"),
        CANCEL("auction-house/confirm-cancel", "Cancel Listing", "Cancel the listing.", "&7It goes back to you."),
        REMOVE("auction-house/confirm-remove", "Remove Listing", "Remove the listing.", "&7Seller: &e%seller%");

        private final String file;
        private final String title;
        private final String accept;
        private final String line;

        Kind(final String file, final String title, final String accept, final String line) {
            this.file = file;
            this.title = title;
            this.accept = accept;
            this.line = line;
        }

        public String getFile() {
            return file;
        }
    }

    private final Kind kind;

    public AuctionConfirmMenuConfiguration(final Kind kind) {
        this.kind = kind;
        // The type comes from the constant name, e.g. BUY gives AUCTION_CONFIRM_BUY.
        settings.setType("AUCTION_CONFIRM_" + kind.name());
        settings.setTitle(kind.title);
        decline.setLore(Lists.newArrayList("", "&6Left-Click: &eGo back."));
        accept.setLore(Lists.newArrayList("", "&6Left-Click: &e" + kind.accept));
        item.setLore(Lists.newArrayList(kind.line));
    }

    @Override
    public AuctionConfirmMenuConfiguration clone() {
        return new AuctionConfirmMenuConfiguration(kind);
    }
}
