// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage) of the Minecraft 1.21.11 server: text, legacy colour codes included, as the server's chat components.
package org.bukkit.craftbukkit.v1_21_R7.util;

import net.minecraft.network.chat.IChatBaseComponent;

public final class CraftChatMessage {
    private CraftChatMessage() {
    }

    /**
     * One component per line of the text; null gives one empty component.
     */
    public static IChatBaseComponent[] fromString(String message) {
        String[] lines = (message == null ? "" : message).split("\n", -1);
        IChatBaseComponent[] components = new IChatBaseComponent[lines.length];
        for (int i = 0; i < lines.length; i++)
            components[i] = new IChatBaseComponent(lines[i]);
        return components;
    }

    /**
     * The component of the text's first line, or null for null or empty text.
     */
    public static IChatBaseComponent fromStringOrNull(String message) {
        return fromStringOrNull(message, false);
    }

    /**
     * The component of the text, whole when keepNewlines, else of its first line; null for null or
     * empty text.
     */
    public static IChatBaseComponent fromStringOrNull(String message, boolean keepNewlines) {
        if (message == null || message.isEmpty())
            return null;
        return keepNewlines ? new IChatBaseComponent(message) : fromString(message)[0];
    }
}
