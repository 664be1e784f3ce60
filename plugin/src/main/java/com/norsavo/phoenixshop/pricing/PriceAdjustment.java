package com.norsavo.phoenixshop.pricing;

import java.util.Locale;

import lombok.Getter;

/** A relative adjustment `x<f>`, `*<f>` or `<p>%`. */
@Getter
public final class PriceAdjustment {

    private final double multiplier;

    /** Parses what was typed (lenient); null when it is not an adjustment at all. */
    public static PriceAdjustment parse(String input) {
        if (input == null) return null;
        // All spaces are stripped, so "x 1.5" and " 20 % " parse the same as "x1.5" and "20%".
        String text = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        // One character cannot be a sign together with a number.
        if (text.length() < 2) return null;
        try {
            if (text.endsWith("%"))
                return of(1 + Double.parseDouble(text.substring(0, text.length() - 1)) / 100);
            if (text.charAt(0) == 'x' || text.charAt(0) == '*')
                return of(Double.parseDouble(text.substring(1)));
            return null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static PriceAdjustment of(double multiplier) {
        // A zero, negative, NaN or infinite factor gives null, the same as input that does not
        // parse; "-100%" gives 0 and so is rejected.
        return Double.isFinite(multiplier) && multiplier > 0 ? new PriceAdjustment(multiplier) : null;
    }

    private PriceAdjustment(double multiplier) {
        this.multiplier = multiplier;
    }

    /** Free (or was never priced) stays free: a multiplier has nothing to scale. */
    public double apply(double price) {
        // Prices at or below zero are returned unchanged, so a negative price keeps its value and
        // sign.
        return price <= 0 ? price : price * multiplier;
    }
}
