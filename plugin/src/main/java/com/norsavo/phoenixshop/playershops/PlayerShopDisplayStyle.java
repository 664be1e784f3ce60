package com.norsavo.phoenixshop.playershops;

import java.util.Locale;

/**
 * How a chest shop shows its item above the container. NONE shows nothing; FLOATING is the plain
 * hovering item that every unknown style falls back to.
 */
public enum PlayerShopDisplayStyle {
    NONE,
    FLOATING,
    LARGE,
    GLASS_CASE,
    FLAT,
    ORBIT;

    /**
     * Config-style key, e.g. GLASS_CASE gives "glass-case", used in translation keys.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
