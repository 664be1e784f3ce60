package com.norsavo.phoenixshop.sdk.utilities;

import java.math.BigDecimal;

public final class Parsers {

    private Parsers() {
    }

    /**
     * Reads a decimal number, ignoring surrounding spaces: a {@link Long} when the text is a
     * whole number that fits one, a {@link Double} otherwise.
     *
     * @throws NumberFormatException when the text is not a decimal number (this includes
     *                               "NaN", "Infinity" and type suffixes such as "1f")
     */
    public static Number parseNumber(String text) {
        String value = text.trim();
        // BigDecimal accepts plain decimal notation only.
        BigDecimal number = new BigDecimal(value);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException notWhole) {
            return number.doubleValue();
        }
    }
}
