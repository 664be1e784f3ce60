// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.chat.IChatBaseComponent), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.chat;

/**
 * The server's chat component (Spigot name IChatBaseComponent;
 * Mojang Component): here a piece of text, legacy colour codes included.
 */
public final class IChatBaseComponent {
    private static final IChatBaseComponent EMPTY = new IChatBaseComponent("");

    private final String text;

    public IChatBaseComponent(String text) {
        this.text = text;
    }

    /**
     * The empty component.
     */
    public static IChatBaseComponent i() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return text;
    }
}
