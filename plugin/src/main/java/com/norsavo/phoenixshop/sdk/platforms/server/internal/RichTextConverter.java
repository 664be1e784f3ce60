package com.norsavo.phoenixshop.sdk.platforms.server.internal;

import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.sdk.utilities.Colors;
import com.norsavo.phoenixshop.sdk.utilities.Reflections;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

/**
 * Turns configured text into what the server shows. The text is MiniMessage when
 * {@link MiniMessageCheck#isSyntaxCompatible(String)} says so, and otherwise legacy text with
 * {@code &} or {@code §} colour codes, {@code &#rrggbb} for hex colours.
 */
public class RichTextConverter {

    /** Legacy text as Bukkit writes it, hex colours as {@code §x§r§r§g§g§b§b}. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    /**
     * The text with {@code §} colour codes.
     */
    public static String toLegacyText(String text) {
        return MiniMessageCheck.isSyntaxCompatible(text)
                ? LEGACY.serialize(MiniMessage.miniMessage().deserialize(text))
                : Colors.replaceColorCodes(text);
    }

    /**
     * The text as an Adventure component.
     */
    public static Component deserialize(String text) {
        return MiniMessageCheck.isSyntaxCompatible(text)
                ? MiniMessage.miniMessage().deserialize(text)
                : LEGACY.deserialize(Colors.replaceColorCodes(text));
    }

    /**
     * Whether the server's own API takes Adventure components (Paper), the probe that
     * {@link RItemStack} makes.
     */
    public static boolean isAdventureSupported() {
        return RItemStack.MINIMESSAGE_SUPPORTED;
    }

    /**
     * Sets the text of a text display: as a component through Paper's {@code text(Component)}
     * where the server has it, as legacy text otherwise.
     */
    public static void applyRichText(Entity textDisplay, String text) {
        if (!isAdventureSupported()
                || !Reflections.invokeIfExists(textDisplay, "text", new Class[]{Component.class}, deserialize(text))) {
            ((TextDisplay) textDisplay).setText(toLegacyText(text));
        }
    }
}
