package com.norsavo.phoenixshop.managers.shop.requirements;

import com.norsavo.phoenixshop.api.events.TransactionKind;

/** Which side of a trade a requirement tree gates. */
public enum RequirementScope {
    /** Gates both buys and sells of the shop. */
    BOTH,
    /** Gates buy transactions only. */
    BUY,
    /** Gates sell transactions only. */
    SELL;

    /** @return whether this scope applies to the given transaction kind */
    public boolean covers(TransactionKind kind) {
        // Matching is by constant name, so this relies on TransactionKind declaring constants
        // named BUY and SELL.
        return this == BOTH || name().equals(kind.name());
    }
}
