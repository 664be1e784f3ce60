package com.norsavo.phoenixshop.sdk.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class StringsTest {

    @Test
    void smallCapsLeavesColourCodesAlone() {
        assertEquals("&aꜱʜᴏᴘ §lɴᴏᴡ &#A1B2C3ᴏᴋ, ʙʏᴇ!", Strings.smallCaps("&aShop §lNOW &#A1B2C3ok, Bye!"));
    }

    @Test
    void namesAreConverted() {
        assertEquals("Diamond Sword", Strings.humanize(Material.DIAMOND_SWORD));
        assertEquals("phoenix_shop_lite", Strings.camelCaseToUnder("PhoenixShopLite"));
        assertEquals("phoenix_shop", Strings.camelCaseToUnder("phoenix_shop"));
    }
}
