/*
 * Parses typed amounts with k, m, b, t or q suffixes and either separator style, and formats
 * amounts as a fixed English display, a short suffixed form or a caller pattern. parse returns -1
 * for anything unreadable, and isValid also rejects negative results. format with a pattern first
 * looks for the %amount% or %amount_short% placeholders, then tries the text as a DecimalFormat
 * pattern, and falls back to the default display.
 */
package com.norsavo.phoenixshop.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Amounts {

    private static final String AMOUNT = "%amount%";
    private static final String AMOUNT_SHORT = "%amount_short%";

    /**
     * Suffixes and factors are paired by index and run from largest to smallest, which shorten
     * relies on to pick the biggest unit that fits.
     */
    private static final String[] SUFFIXES = {"q", "t", "b", "m", "k"};
    private static final double[] FACTORS = {1e15, 1e12, 1e9, 1e6, 1e3};

    private static final DecimalFormat DISPLAY = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    private static final DecimalFormat SHORT = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    private Amounts() {
    }

    public static double parse(String input) {
        if (input == null)
            return -1;
        // Spaces and underscores are dropped, so "1 000" and "1_000" both read as 1000.
        String text = input.trim().toLowerCase(Locale.ENGLISH).replace(" ", "").replace("_", "");
        if (text.isEmpty())
            return -1;
        double factor = 1;
        for (int i = 0; i < SUFFIXES.length; i++) {
            // Only one suffix is stripped: "1.5k" gives 1500, while "5kk" leaves "5k", which then
            // fails to parse and gives -1.
            if (text.endsWith(SUFFIXES[i])) {
                factor = FACTORS[i];
                text = text.substring(0, text.length() - SUFFIXES[i].length());
                break;
            }
        }
        text = normalizeSeparators(text);
        if (text.isEmpty())
            return -1;
        try {
            return new BigDecimal(text).doubleValue() * factor;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static boolean isValid(String input) {
        return parse(input) >= 0;
    }

    public static String format(double amount) {
        return DISPLAY.format(amount);
    }

    public static String format(double amount, String pattern) {
        if (isTemplate(pattern))
            return pattern.replace(AMOUNT_SHORT, shorten(amount)).replace(AMOUNT, format(amount));
        DecimalFormat custom = pattern(pattern);
        return custom == null ? format(amount) : custom.format(amount);
    }

    public static boolean isPattern(String pattern) {
        return isTemplate(pattern) || pattern(pattern) != null;
    }

    public static String shorten(double amount) {
        double size = Math.abs(amount);
        for (int i = 0; i < FACTORS.length; i++) {
            if (size >= FACTORS[i]) {
                int index = i;
                // Moves up one unit when rounding to one decimal would show 1000, e.g. 999,960
                // gives 999.96 in k, rounded to 1000.0, so it prints 1m instead of 1,000k.
                if (i > 0 && new BigDecimal(size / FACTORS[i]).setScale(1, RoundingMode.HALF_EVEN).compareTo(BigDecimal.valueOf(1000)) >= 0)
                    index = i - 1;
                return SHORT.format(amount / FACTORS[index]) + SUFFIXES[index];
            }
        }
        return format(amount);
    }

    private static boolean isTemplate(String pattern) {
        return pattern != null && (pattern.contains(AMOUNT) || pattern.contains(AMOUNT_SHORT));
    }

    private static DecimalFormat pattern(String pattern) {
        if (pattern == null || pattern.trim().isEmpty())
            return null;
        try {
            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String normalizeSeparators(String text) {
        int dot = text.lastIndexOf('.');
        int comma = text.lastIndexOf(',');
        // With both separators present, the later one is the decimal point: "1.234,5" and
        // "1,234.5" both give 1234.5.
        if (dot >= 0 && comma >= 0)
            return comma > dot ? text.replace(".", "").replace(',', '.') : text.replace(",", "");
        // A lone comma followed by exactly three characters is a thousands separator ("1,234"
        // gives 1234); otherwise it is a decimal point ("1,5" gives 1.5).
        if (comma >= 0)
            return text.length() - comma == 4 ? text.replace(",", "") : text.replace(',', '.');
        return text;
    }
}
