/*
 * Snaps doubles close to zero down to zero, and prints doubles with at most one decimal.
 */
package com.norsavo.phoenixshop.lib.common.utils.utility;

import java.text.DecimalFormat;

public class DoubleUtil {

    /**
     * No trailing zero is printed, so 2.0 comes out as "2".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#.#");

    /**
     * Fix the double if it is a rounding error
     */
    public static double fix(double value) {
        if (Math.abs(value) < 0.000001) {
            return 0;
        } else {
            return value;
        }
    }

    public static String format(double value) {
        return FORMAT.format(value);
    }

}
