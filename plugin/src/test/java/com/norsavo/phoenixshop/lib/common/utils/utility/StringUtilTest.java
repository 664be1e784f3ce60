package com.norsavo.phoenixshop.lib.common.utils.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void configurationKeysAndPlaceholders() {
        assertEquals("performance.internal-pool-size", StringUtil.camelToFixedString("performance.internalPoolSize", "-"));
        assertEquals("debug", StringUtil.camelToFixedString("debug", "-"));
        assertEquals("player_name", StringUtil.camelCaseToUnder("playerName"));
    }

    @Test
    void namesForPeople() {
        assertEquals("Diamond Sword", StringUtil.humanize("DIAMOND_SWORD"));
        assertEquals("Timed Waiting", StringUtil.humanize((Object) Thread.State.TIMED_WAITING));
        assertEquals("Dark Slate Gray", StringUtil.humanizeCamelcase("DarkSlateGray"));
        assertEquals("Warning", StringUtil.capitalize("warning"));
    }

    @Test
    void wordsWrapAtTheWidth() {
        assertEquals(Arrays.asList("fixed the sell", "menu", "extraordinarily"), StringUtil.divideString("fixed the sell  menu extraordinarily", 14));
        assertEquals(Collections.emptyList(), StringUtil.divideString("   ", 14));
    }

    @Test
    void numbersAndIds() {
        assertTrue(StringUtil.isInteger("-14"));
        assertFalse(StringUtil.isInteger("10-14"));
        assertFalse(StringUtil.isInteger(" 14"));
        assertEquals(UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5"), StringUtil.toUUID("069a79f444e94726a5befca90e38aaf5"));
    }
}
