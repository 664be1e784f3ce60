package com.norsavo.phoenixshop.auctionhouse;

import org.bukkit.inventory.ItemStack;

/**
 * The webhook notifications for the auction house.
 */
public interface AuctionWebhooks {

    /**
     * A player listed an item in the auction house.
     */
    void auctionListed(String seller, ItemStack item, double amount, String currency, boolean buyItNow, String id);

    /**
     * A listing was bought.
     */
    void auctionSold(String buyer, String seller, ItemStack item, double amount, String currency, boolean buyItNow);

    /**
     * Someone bid on a listing.
     */
    void auctionBid(String seller, String bidder, ItemStack item, double amount, String currency, int bids);

    /**
     * A listing ran out unsold.
     */
    void auctionExpired(String seller, ItemStack item, String reason);

    /**
     * A listing was taken down.
     */
    void auctionRemoved(String seller, String player, ItemStack item);

    /**
     * The server stock was restocked.
     */
    void auctionRestocked(int offered);

}
