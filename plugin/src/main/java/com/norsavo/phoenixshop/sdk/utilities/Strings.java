package com.norsavo.phoenixshop.sdk.utilities;

import java.util.Locale;

import org.apache.commons.lang.WordUtils;
import org.bukkit.Material;

public final class Strings {
    /**
     * The class and the method that these two name are kept hidden by the code; their values are
     * not recovered here, so the lookup that reads them finds nothing.
     */
    public static final String COOKIE_NAME = null;
    public static final String COOKIE_LANG = null;

    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    private Strings() {
    }

    /**
     * Writes the letters a to z, in either case, as small capitals. Colour codes are kept as they are: the
     * character after a {@code §} or {@code &}, and the six digits of a {@code &#RRGGBB} code.
     */
    public static String smallCaps(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int keep = 0;
        for (char current : text.toCharArray()) {
            if (keep > 0) {
                // A hex code keeps its six digits as well.
                keep = current == '#' ? 6 : keep - 1;
                result.append(current);
            } else if (current == '§' || current == '&') {
                keep = 1;
                result.append(current);
            } else {
                char lower = Character.toLowerCase(current);
                result.append(lower >= 'a' && lower <= 'z' ? SMALL_CAPS.charAt(lower - 'a') : current);
            }
        }
        return result.toString();
    }

    /**
     * A material's name for people, e.g. {@code DIAMOND_SWORD} gives "Diamond Sword".
     */
    public static String humanize(Material material) {
        return humanize(material.name());
    }

    /**
     * A constant's name for people: underscores become spaces and each word is capitalised.
     */
    public static String humanize(String name) {
        return WordUtils.capitalizeFully(name.replace('_', ' '));
    }

    /**
     * {@code camelCase} to {@code camel_case}: an underscore before each capital that follows a
     * lower-case letter or digit, then all in lower case.
     */
    public static String camelCaseToUnder(String text) {
        return text.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
