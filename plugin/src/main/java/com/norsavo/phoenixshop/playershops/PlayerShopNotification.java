package com.norsavo.phoenixshop.playershops;

import java.util.Locale;

/**
 * The messages a chest shop owner can turn off one by one. The key is what the disabled set and
 * the store hold, as "owner:key".
 */
public enum PlayerShopNotification {
    BUY,
    SELL,
    TELEPORT,
    OUT_OF_STOCK,
    CHEST_FULL;

    /**
     * Config-style key, e.g. OUT_OF_STOCK gives "out-of-stock".
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
