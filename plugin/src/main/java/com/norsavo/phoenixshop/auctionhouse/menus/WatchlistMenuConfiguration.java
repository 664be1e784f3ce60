package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

/**
 * The watchlist page: the listings a player watches, with the entry texts of the other listing
 * pages.
 */
public class WatchlistMenuConfiguration extends ListingEntriesMenuConfiguration {

    /**
     * Defaults for a fresh configuration; values loaded into the config fields replace them.
     */
    public WatchlistMenuConfiguration() {
        super("AUCTION_WATCHLIST", "Watchlist", "&cNot Watching Anything",
                "&7Shift + Right-Click a listing to watch it.");

        // Bar slots 45 to 48 and 50 to 53, leaving 49 for the close or back button.
        bar(SlotCompound.fromRange(45, 48).with(SlotCompound.fromRange(50, 53)));
    }

    /**
     * Returns fresh defaults rather than a copy of loaded values.
     */
    @Override
    public WatchlistMenuConfiguration clone() {
        return new WatchlistMenuConfiguration();
    }
}
