package com.norsavo.phoenixshop.sdk.platforms.server.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RichTextConverterTest {

    @Test
    void miniMessageAndLegacyCodesBothBecomeLegacyText() {
        assertEquals("§cShop §x§f§f§0§0§0§0now", RichTextConverter.toLegacyText("<red>Shop <#ff0000>now"));
        assertEquals("§cShop §x§f§f§0§0§0§0now", RichTextConverter.toLegacyText("&cShop &#ff0000now"));
    }

    @Test
    void textWithLegacyCodesIsNeverReadAsMiniMessage() {
        // MiniMessage refuses section signs; tags beside legacy codes stay as text.
        assertEquals("§c<bold>Shop", RichTextConverter.toLegacyText("&c<bold>Shop"));
        assertEquals("§c<bold>Shop", RichTextConverter.toLegacyText("§c<bold>Shop"));
        assertEquals("Price < 5", RichTextConverter.toLegacyText("Price < 5"));
    }
}
