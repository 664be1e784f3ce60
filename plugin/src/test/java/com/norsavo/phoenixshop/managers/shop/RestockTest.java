package com.norsavo.phoenixshop.managers.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/** Restock rules read from their notation and from the restock block of a shop item. */
class RestockTest {

    @Test
    void notationsAndTheRestockBlockGiveTheSameRule() {
        assertEquals(5_400_000L, Restock.parse("1h30m").getWait());
        // Out-of-range clock values are clamped, days of the month stop at 28.
        assertEquals("daily 23:59", Restock.parse("daily 25:70").toString());
        assertEquals("monthly 28 06:00", Restock.parse("monthly 31 06:00").toString());

        RestockConfig block = new RestockConfig();
        block.setType(RestockConfig.Type.WEEKLY);
        block.setDay("Tuesday");
        block.setTime("08:15");
        Restock weekly = Restock.of(block);
        assertEquals("weekly tue 08:15", weekly.toString());
        RestockConfig written = weekly.toConfig();
        assertEquals(RestockConfig.Type.WEEKLY, written.getType());
        assertEquals("TUESDAY", written.getDay());
        assertEquals("08:15", written.getTime());
        assertEquals(weekly.toString(), Restock.of(written).toString());

        block.setType(RestockConfig.Type.INTERVAL);
        block.setEvery("2d");
        assertEquals("2d", Restock.of(block).toConfig().getEvery());
    }

    @Test
    void anIntervalWrittenWithSpacesCountsEveryUnit() {
        assertEquals(5_400_000L, Restock.parse("1h 30m").getWait());
    }

    @Test
    void aRestockComesStrictlyAfterTheStockRanOut() {
        long six = LocalDateTime.of(2024, 1, 1, 6, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long nextDay = LocalDateTime.of(2024, 1, 2, 6, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(nextDay, Restock.parse("daily 06:00").nextAfter(six));
        assertEquals(six + 60_000L, Restock.parse("1m").nextAfter(six));
        assertEquals(-1, Restock.OFF.nextAfter(six));
    }

    @Test
    void whatCannotBeReadIsNoRestock() {
        for (String junk : new String[]{"90", "0m", "1x", "h", "daily ab:cd", "soon"}) {
            assertSame(Restock.OFF, Restock.parse(junk), junk);
            assertFalse(Restock.isValid(junk), junk);
        }
        assertTrue(Restock.isValid("off"));
        assertTrue(Restock.isValid(" "));
        assertEquals(-1, Restock.duration("5d 12h"));

        RestockConfig block = new RestockConfig();
        block.setType(RestockConfig.Type.INTERVAL);
        block.setEvery("later");
        assertSame(Restock.OFF, Restock.of(block));
        assertSame(Restock.OFF, Restock.of(null));
        assertEquals(RestockConfig.Type.NEVER, Restock.OFF.toConfig().getType());
    }
}
