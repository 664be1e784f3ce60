// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.EnumChatFormat), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's chat formats (Spigot name EnumChatFormat; Mojang
 * ChatFormatting), as the v1_21_R11 adapter calls them: the RESET constant under its mapped name
 * {@code v}, and the lookup by the formats' own names (BLACK … WHITE, RESET), which are the names
 * of Bukkit's ChatColor.
 */
public final class EnumChatFormat {
    private static final Map<String, EnumChatFormat> BY_NAME = new LinkedHashMap<>();

    /** RESET. */
    public static final EnumChatFormat v = new EnumChatFormat("RESET", 'r');

    static {
        String colors = "BLACK DARK_BLUE DARK_GREEN DARK_AQUA DARK_RED DARK_PURPLE GOLD GRAY DARK_GRAY BLUE GREEN AQUA RED LIGHT_PURPLE YELLOW WHITE";
        String[] names = colors.split(" ");
        for (int i = 0; i < names.length; i++)
            new EnumChatFormat(names[i], Character.forDigit(i, 16));
    }

    private final String name;
    private final char code;

    private EnumChatFormat(String name, char code) {
        this.name = name;
        this.code = code;
        BY_NAME.put(name, this);
    }

    /**
     * The format of that name; an unknown name throws IllegalArgumentException, as an enum lookup
     * does.
     */
    public static EnumChatFormat valueOf(String name) {
        EnumChatFormat format = BY_NAME.get(name);
        if (format == null)
            throw new IllegalArgumentException("No chat format " + name);
        return format;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
