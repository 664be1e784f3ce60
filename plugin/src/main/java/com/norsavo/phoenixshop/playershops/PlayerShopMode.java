package com.norsavo.phoenixshop.playershops;

/**
 * What a player shop trades. BOTH lets customers buy from the shop and sell
 * to it; BUY only lets customers buy; SELL only lets customers sell.
 */
public enum PlayerShopMode {
    BUY,
    SELL,
    BOTH;

    /**
     * BUY and BOTH can be bought from.
     */
    public boolean isBuyable() {
        return this != SELL;
    }

    /**
     * SELL and BOTH can be sold to.
     */
    public boolean isSellable() {
        return this != BUY;
    }
}
