package com.norsavo.phoenixshop.sdk.platforms.server.internal;

import java.util.regex.Pattern;

/**
 * Tells text written in MiniMessage ({@code <red>Shop</red>}) from text written with legacy
 * colour codes ({@code &cShop}).
 */
public class MiniMessageCheck {

    /** Probed once: whether this server has MiniMessage to read such text. */
    private static final boolean MINIMESSAGE_PRESENT = ServerUtilities.hasClass("net.kyori.adventure.text.minimessage.MiniMessage");

    /** A tag: {@code <name>}, {@code </name>}, {@code <name:arguments>}, {@code <#rrggbb>} or {@code <!name>}. */
    private static final Pattern TAG = Pattern.compile("</?[!#]?[a-zA-Z0-9_#][^<>]*>");

    /** A legacy colour code: MiniMessage refuses the {@code §} form and shows the {@code &} form as text. */
    private static final Pattern LEGACY_CODE = Pattern.compile("[&§]([0-9a-fk-orxA-FK-ORX]|#[0-9a-fA-F]{6})");

    /**
     * Whether the text is MiniMessage: it has a tag and no legacy colour code, and this server
     * has MiniMessage to read it.
     */
    public static boolean isSyntaxCompatible(String text) {
        return MINIMESSAGE_PRESENT && text != null && TAG.matcher(text).find() && !LEGACY_CODE.matcher(text).find();
    }
}
