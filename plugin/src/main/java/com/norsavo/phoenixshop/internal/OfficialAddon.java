package com.norsavo.phoenixshop.internal;

import lombok.Getter;

/** The official addons, with their product id and main class. */
public enum OfficialAddon {

    AUTOSELL(
            "autosell",
            "com.norsavo.phoenixshop.addons.autosell.AutoSellAddon",
            true),

    PLAYER_ORDERS(
            "player-orders",
            "com.norsavo.phoenixshop.addons.playerorders.PlayerOrdersAddon",
            false);

    /** Product id. */
    @Getter private final String productId;

    /** Fully qualified main class of the addon. */
    @Getter private final String mainClass;

    /**
     * Whether the addon is a paid one.
     */
    @Getter private final boolean paid;

    OfficialAddon(String productId, String mainClass, boolean paid) {
        this.productId = productId;
        this.mainClass = mainClass;
        this.paid = paid;
    }

    /** Finds the addon with the given product id, ignoring case, or null. */
    public static OfficialAddon byProductId(String productId) {
        for (OfficialAddon addon : values()) {
            // A null argument returns null rather than throwing, since equalsIgnoreCase(null) is
            // false.
            if (addon.productId.equalsIgnoreCase(productId)) {
                return addon;
            }
        }
        return null;
    }

    /** Finds the addon with the given main class, or null. */
    public static OfficialAddon byMainClass(String mainClass) {
        for (OfficialAddon addon : values()) {
            // The match is exact and case-sensitive, unlike the product id lookup.
            if (addon.mainClass.equals(mainClass)) {
                return addon;
            }
        }
        return null;
    }

}
