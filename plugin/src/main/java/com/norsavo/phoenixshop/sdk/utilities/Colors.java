package com.norsavo.phoenixshop.sdk.utilities;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

public final class Colors {
    /**
     * Indexed by char, and only ASCII is checked, so callers must test for values below 128 first.
     */
    private static final boolean[] COLOR_CODES = new boolean[128];
    public static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + ChatColor.COLOR_CHAR + "[0-9A-FK-OR]");

    static {
        // X is accepted here so that "&x" passes through as a raw hex prefix, even though
        // STRIP_COLOR_PATTERN does not strip it.
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }
    }

    /**
     * Replaces color codes in the given string. Supports classic color codes (eg: &0 for black, and &1 for dark blue), as well as hex color codes (eg: &#FF0000 for red).
     * @param rawMessage The message you want to replace the color codes on
     * @return A message with its color codes replaced
     */
    public static String replaceColorCodes(String rawMessage) {
        int length = rawMessage.length();
        final char ALTERNATE_COLOR_CHAR = '&';

        char[] chars = rawMessage.toCharArray();
        StringBuilder translated = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            char current = chars[i];

            // Convert hex color codes
            if (current == ALTERNATE_COLOR_CHAR && i + 7 < length && chars[i + 1] == '#') {
                int hexStart = translated.length();
                // Writes the Bukkit hex form: the section sign, then x, then the section sign
                // before each of the six digits.
                translated.append(ChatColor.COLOR_CHAR + "x");
                boolean isValidHex = true;

                for (int j = 0; j < 6; j++) {
                    char hexChar = chars[i + 2 + j];

                    if ((hexChar < '0' || hexChar > '9') && (hexChar < 'a' || hexChar > 'f') && (hexChar < 'A' || hexChar > 'F')) {
                        isValidHex = false;
                        break;
                    }

                    translated.append(ChatColor.COLOR_CHAR).append(hexChar);
                }

                if (isValidHex) {
                    // Skips '#' and the six digits. The loop's ++i then consumes the '&'.
                    i += 7;
                    continue;
                } else {
                    // Drop the partially written hex sequence
                    translated.setLength(hexStart);
                }
            }

            // Convert classic color codes
            if (current == ALTERNATE_COLOR_CHAR && i + 1 < length) {
                char next = chars[i + 1];

                if (next < 128 && COLOR_CODES[next]) {
                    // Lowercases ASCII A–Z by setting bit 0x20, so "&A" becomes the section sign
                    // followed by 'a'.
                    char lowerNext = (next >= 'A' && next <= 'Z') ? (char) (next | 0x20) : next;
                    translated.append(ChatColor.COLOR_CHAR).append(lowerNext);
                    i++;
                    continue;
                }
            }

            translated.append(current);
        }

        return translated.toString();
    }

    /**
     * Replaces color codes in the given strings. Supports classic color codes (eg: &0 for black, and &1 for dark blue), as well as hex color codes (eg: &#FF0000 for red).
     * @param rawMessage The message you want to replace the color codes on
     * @return A message with its color codes replaced
     */
    public static String[] replaceColorCodes(String... rawMessage) {
        // Returns a new array and leaves the caller's array unchanged. Null elements throw.
        String[] copy = Arrays.copyOf(rawMessage, rawMessage.length);
        for (int i = 0; i < copy.length; i++) {
            copy[i] = replaceColorCodes(copy[i]);
        }

        return copy;
    }

    /**
     * Strips the given message of all color codes.
     *
     * @param input String to strip of color
     * @return A copy of the input string, without any coloring
     */
    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }
}
