/*
 * Formats doubles with one fixed DecimalFormat pattern and a chosen decimal separator. Each thread
 * keeps its own DecimalFormat, first built for '.', and replaces it whenever a call asks for a
 * different separator.
 */
package com.norsavo.phoenixshop.lib.common.utils.utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class DecimalFormatter {

    private final String pattern;
    private final ThreadLocal<Built> built;

    public DecimalFormatter(String pattern) {
        this.pattern = pattern;
        built = ThreadLocal.withInitial(() -> new Built('.', create(pattern, '.')));
    }

    public String format(double value) {
        return format(value, '.');
    }

    public String format(double value, char decimalSeparator) {
        Built current = built.get();
        // Only a change of separator rebuilds, so one thread alternating between '.' and ','
        // builds a new format on every call.
        if (current.separator != decimalSeparator) {
            current = new Built(decimalSeparator, create(pattern, decimalSeparator));
            built.set(current);
        }
        return current.format.format(value);
    }

    private static DecimalFormat create(String pattern, char decimalSeparator) {
        // English symbols keep the digits and minus sign the same whatever the default locale is.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        symbols.setDecimalSeparator(decimalSeparator);
        // Group on the other character so groups can never collide with the decimal
        // separator.
        symbols.setGroupingSeparator(decimalSeparator == ',' ? '.' : ',');
        return new DecimalFormat(pattern, symbols);
    }

    private static final class Built {
        private final char separator;
        private final DecimalFormat format;

        private Built(char separator, DecimalFormat format) {
            this.separator = separator;
            this.format = format;
        }
    }
}
