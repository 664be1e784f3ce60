/*
 * Number-to-text formatters that each turn a value into a literal Translatable, with separate
 * handling for whole and fractional values.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.function.Function;

public class Formatters {

    /**
     * Whole values print without decimals and pick singular only for exactly 1 (1 gives "1
     * second", 3.0 gives "3 seconds"); fractional values print one decimal, so 2.5 gives "2.5
     * seconds".
     */
    public static Function<Number, Translatable> SECONDS = value -> {
        // intValue() saturates, so a whole value beyond int range such as 3e10 fails this test and
        // is printed by the one-decimal branch.
        if (value.doubleValue() == value.intValue()) { // Whole number of seconds.
            if (value.intValue() == 1) // Singular.
                return Translatable.literal(String.format("%d second", value.intValue()));
            else // Plural.
                return Translatable.literal(String.format("%d seconds", value.intValue()));
        }
        else { // Decimal.
            if (value.doubleValue() == 1) // Singular.
                return Translatable.literal(String.format("%.1f second", value.doubleValue()));
            else // Plural.
                return Translatable.literal(String.format("%.1f seconds", value.doubleValue()));
        }
    };

    /**
     * Uses the same whole-versus-fractional test as SECONDS to choose between an int and a double
     * argument.
     */
    public static Function<Number, Translatable> PERCENTAGE = value -> {
        if (value.doubleValue() == value.intValue()) { // Whole number.
            return Translatable.literal(String.format("", value.intValue()));
        }
        else { // Decimal.
            return Translatable.literal(String.format("", value.doubleValue()));
        }
     };
}
