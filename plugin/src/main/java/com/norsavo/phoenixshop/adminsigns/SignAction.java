package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.Permissions;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a sneaking click on an admin sign does, each special action behind its own permission.
 * NONE leaves the click to the plain buy and sell rules.
 */
@Getter
@AllArgsConstructor
public enum SignAction {
    NONE(false, null),
    BUY_STACK(true, Permissions.SIGNS_BUY_STACK),
    SELL_STACK(false, Permissions.SIGNS_SELL_STACK),
    BUY_INVENTORY(true, Permissions.SIGNS_BUY_INVENTORY),
    SELL_ALL(false, Permissions.SIGNS_SELL_ALL);

    /** Whether the action buys from the shop rather than sells to it. */
    private final boolean buying;
    /** The node a player needs to run the action; null for NONE, which runs nothing. */
    private final Permissions permission;

    /**
     * Translation key, e.g. BUY_STACK gives "buy-stack" for "adminsigns.actions.buy-stack".
     */
    public String getKey() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
