package com.norsavo.phoenixshop.lib.common.utils.utility;

public class MathUtil {

    /**
     * The value kept within min and max, both inclusive.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double sin(double radians) {
        return Math.sin(radians);
    }

    public static double cos(double radians) {
        return Math.cos(radians);
    }
}
