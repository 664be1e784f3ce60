package com.norsavo.phoenixshop.adminsigns;

/**
 * What an admin sign trades: BUY lets players buy from the shop, SELL lets them sell to it, BOTH
 * does either (right click buys, left click sells). Stored by name.
 */
public enum SignMode {
    BUY,
    SELL,
    BOTH
}
