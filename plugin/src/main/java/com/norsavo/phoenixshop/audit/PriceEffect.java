package com.norsavo.phoenixshop.audit;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Something that moves a shop item's prices, named by its cause.
 */
@Getter
@AllArgsConstructor
public class PriceEffect {

    /** Whose condition it was, for reporting only. */
    private final String cause;

    /** 1 means untouched, 0.5 halves the price. */
    private final double buyMultiplier;
    /**
     * Same scale as buyMultiplier, applied to the sell price.
     */
    private final double sellMultiplier;

    /**
     * Amount taken off the buy price after the multiplier.
     */
    private final double flatOff;

    public static PriceEffect buy(String cause, double multiplier) {
        return new PriceEffect(cause, multiplier, 1d, 0d);
    }

    public static PriceEffect sell(String cause, double multiplier) {
        return new PriceEffect(cause, 1d, multiplier, 0d);
    }

    public static PriceEffect flat(String cause, double amount) {
        return new PriceEffect(cause, 1d, 1d, amount);
    }

}
