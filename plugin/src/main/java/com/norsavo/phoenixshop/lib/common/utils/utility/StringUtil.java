package com.norsavo.phoenixshop.lib.common.utils.utility;

import com.norsavo.phoenixshop.sdk.utilities.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Text helpers for names shown to players and keys written to files. Humanizing and the
 * underscore form come from sdk Strings, so both layers give the same text.
 */
public class StringUtil {

    /**
     * "DIAMOND_SWORD" becomes "Diamond Sword".
     */
    public static String humanize(String text) {
        return Strings.humanize(text);
    }

    /**
     * An enum by its name, anything else by its text; null gives "".
     */
    public static String humanize(Object value) {
        if (value == null) {
            return "";
        }
        return humanize(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
    }

    /**
     * Upper-cases the first character only, e.g. "warning" becomes "Warning".
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * "playerName" becomes "player_name".
     */
    public static String camelCaseToUnder(String text) {
        return Strings.camelCaseToUnder(text);
    }

    /**
     * Lower-cases each capital and puts the separator before it, e.g. "sellPrice" with "-" gives
     * "sell-price". A capital at the start of the text or of a dotted part gets no separator.
     * Configuration keys are made this way, so the result must not change.
     */
    public static String camelToFixedString(String text, String separator) {
        StringBuilder builder = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (Character.isUpperCase(character)) {
                if (i > 0 && text.charAt(i - 1) != '.') {
                    builder.append(separator);
                }
                builder.append(Character.toLowerCase(character));
            } else {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    /**
     * "DarkSlateGray" becomes "Dark Slate Gray".
     */
    public static String humanizeCamelcase(String text) {
        StringBuilder builder = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (i > 0 && Character.isUpperCase(character) && !Character.isUpperCase(text.charAt(i - 1))) {
                builder.append(' ');
            }
            builder.append(character);
        }
        return builder.toString();
    }

    /**
     * Wraps the words into lines of at most the given width; a longer word keeps a line of its
     * own. Blank text gives no lines.
     */
    public static List<String> divideString(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Whether Integer.parseInt takes the text as it is (no trimming), as callers parse it next.
     */
    public static boolean isInteger(String text) {
        if (text == null) {
            return false;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Puts the dashes back into a UUID written without them, as the Mojang API sends it.
     */
    public static UUID toUUID(String undashed) {
        return UUID.fromString(undashed.replaceFirst(
                "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5"));
    }
}
