/*
 * Answers placeholder requests whose parameter starts with "ah_", ignoring case, from the
 * AuctionManager's data. Global counts are resolved before the player is checked, so they work
 * without a player. Per-player keys need one, and any unknown key or missing player yields null.
 */
package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.expansions.PlaceholderRequester;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Resolves the auction placeholders whose parameters start with {@code ah_}. */
@RequiredArgsConstructor
public class AuctionPlaceholders implements PlaceholderRequester {

    public static final String KEY = "auction-house";
    private static final String PREFIX = "ah_";

    private final AuctionManager manager;

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        // Example: "AH_Total" passes the prefix check, and lowercasing the rest gives the key
        // "total".
        if (params == null || !params.toLowerCase(Locale.ROOT).startsWith(PREFIX)) return null;
        String key = params.substring(PREFIX.length()).toLowerCase(Locale.ROOT);

        switch (key) {
            case "total":
                return String.valueOf(manager.listings().size());
            case "total_auctions":
                return String.valueOf(count(true));
            case "total_buy_now":
                return String.valueOf(count(false));
            default:
                break;
        }

        // Every key below reads the player's UUID, so a null player yields null here.
        if (offlinePlayer == null) return null;
        switch (key) {
            case "listings":
                return String.valueOf(manager.countListings(offlinePlayer.getUniqueId()));
            case "winning":
                return String.valueOf(winning(offlinePlayer));
            case "watching":
                return String.valueOf(manager.watchedBy(offlinePlayer.getUniqueId()).size());
            case "waiting":
                return String.valueOf(manager.claimsOf(offlinePlayer.getUniqueId()).size());
            case "limit":
                return limit(offlinePlayer);
            case "banned":
                return String.valueOf(manager.isBanned(offlinePlayer.getUniqueId()));
            default:
                return null;
        }
    }

    /**
     * true counts auction listings and false counts buy-now ones, so over one set of listings the
     * two add up to the total.
     */
    private int count(boolean auction) {
        int count = 0;
        for (Listing listing : manager.listings()) {
            if (listing.isAuction() == auction) count++;
        }
        return count;
    }

    /**
     * Counts listings whose current bidder is this player; comparing from the player's UUID keeps
     * a null bidder from matching.
     */
    private int winning(OfflinePlayer player) {
        int count = 0;
        for (Listing listing : manager.listings()) {
            if (player.getUniqueId().equals(listing.getBidder())) count++;
        }
        return count;
    }

    private String limit(OfflinePlayer player) {
        // Offline players fall back to the configured base limit.
        Player online = player.getPlayer();
        int limit = online == null ? manager.getConfiguration().getListingLimit() : manager.limitOf(online);
        // A negative limit or Integer.MAX_VALUE both mean no limit and print as "∞"; e.g. -1 gives
        // "∞", 5 gives "5".
        return limit < 0 || limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);
    }
}
