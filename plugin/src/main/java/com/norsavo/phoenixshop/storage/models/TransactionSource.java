/*
 * Where a transaction came from; key gives a lowercase hyphenated form, e.g. PLAYER_SHOP becomes
 * player-shop.
 */
package com.norsavo.phoenixshop.storage.models;

import java.util.Locale;

public enum TransactionSource {

    SHOP,
    SIGN,
    PLAYER_SHOP;

    public String key() {
        return this.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Case-insensitive lookup by constant name; null, empty or unknown names fall back to SHOP.
     */
    public static TransactionSource of(String name) {
        if (name == null || name.isEmpty())
            return SHOP;
        for (TransactionSource source : values()) {
            if (source.name().equalsIgnoreCase(name))
                return source;
        }
        return SHOP;
    }
}
