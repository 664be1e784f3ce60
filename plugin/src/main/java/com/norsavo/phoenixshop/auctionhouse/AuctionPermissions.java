package com.norsavo.phoenixshop.auctionhouse;

/** The permission nodes the auction house reads, gathered in one place. */
public final class AuctionPermissions {

    public static final String USE = "phoenixshop.auction.use";
    public static final String SELL = "phoenixshop.auction.sell";
    public static final String ADMIN = "phoenixshop.auction.admin";
    /**
     * Prefix: a number is appended to the node.
     */
    public static final String LIMIT = "phoenixshop.auction.limit.";
    /** The tax-rate prefix: {@code phoenixshop.auction.tax.<number>}. */
    public static final String TAX = "phoenixshop.auction.tax.";

    private AuctionPermissions() {
    }
}
