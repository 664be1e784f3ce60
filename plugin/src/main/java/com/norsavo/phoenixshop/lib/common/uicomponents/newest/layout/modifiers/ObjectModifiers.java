/*
 * Ready-made ObjectValueModifier instances that clamp numbers or strip identifiers down to
 * letters, digits and underscores. The numeric ones compare through double and return either the
 * input or a bound. The string ones first turn hyphens into underscores and then join every
 * allowed run of characters, so other characters vanish rather than split the result. The
 * constants are shared static fields, so the same lambda is reused by every caller.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectModifiers {

    /**
     * Returns min or max themselves when out of range, so they take the value's own type;
     * comparison goes through double.
     */
    public static <T extends Number> ObjectValueModifier<T> CLAMP(T min, T max) {
        return (value) -> {
            // If min is greater than max, a value below min returns min before max is ever
            // checked: CLAMP(10, 5) applied to 7 gives 10.
            if(value.doubleValue() < min.doubleValue())
                return min;
            if(value.doubleValue() > max.doubleValue())
                return max;
            return value;
        };
    }

    public static ObjectValueModifier<Number> GREATHER_THEN(Number min) {
        return (value) -> {
            // A value equal to min is not below it, so it passes through unchanged.
            if(value.doubleValue() < min.doubleValue())
                return min;
            return value;
        };
    }

    public static ObjectValueModifier<Number> POSITIVE_NUMBER = (value) -> {
        // Zero passes through, and a negative input becomes the Integer 0, so -2.5 returns 0.
        if(value.doubleValue() < 0)
            return 0;
        return value;
    };

    public static ObjectValueModifier<Number> GREATHER_THEN_ONE = (value) -> {
        // A fractional value such as 0.5 is below 1, so it becomes the Integer 1.
        if(value.doubleValue() < 1)
            return 1;
        return value;
    };

    public static ObjectValueModifier<Number> ALWAYS_ODD_NUMBER = (value) -> {
        // Parity is taken from the truncated int: 4 gives 5, 3 stays 3, and -2 gives -1. A
        // non-integral odd input such as 3.5 is returned as 3.5.
        if(value.intValue() % 2 == 0)
            return value.intValue() + 1;
        return value;
    };

    public static ObjectValueModifier<String> ID_NORMALIZER = (value) -> {
        StringBuilder ret = new StringBuilder();

        // Example: "my-id.v2!" becomes "my_id.v2!", and the runs "my_id" and "v2" join as
        // "my_idv2".
        Matcher matches = Pattern.compile("[A-Za-z0-9_]+").matcher(value.replace("-", "_"));
        while (matches.find()) {
            ret.append(matches.group());
        }
        return ret.toString();
    };

    public static ObjectValueModifier<String> ID_NORMALIZER(boolean allowDots) {
        return (value) -> {
            StringBuilder ret = new StringBuilder();

            // With dots allowed, the same input "my-id.v2!" yields "my_id.v2".
            Matcher matches = Pattern.compile(allowDots ? "[A-Za-z0-9_\\.]+" : "[A-Za-z0-9_]+").matcher(value.replace("-", "_"));
            while (matches.find()) {
                ret.append(matches.group());
            }
            return ret.toString();
        };
    }
}
