package com.norsavo.phoenixshop.api.events;

/**
 * Whether the player buys from the shop or sells to it.
 */
public enum TransactionKind {

    /**
     * BUY means the player receives items from the shop, and SELL means the shop receives them.
     */
    BUY,
    SELL

}
