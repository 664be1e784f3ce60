/*
 * Static helpers that shift one field of a date-time or time by a signed step and keep it in
 * range. Months, days, hours and minutes wrap around, while years clamp to 1970–9999.
 */
package com.norsavo.phoenixshop.editor.layouts;

import java.time.LocalDateTime;
import java.time.LocalTime;

/** Limits and wrapping for the picker's step buttons. */
final class PickerSteps {

    static final int FIRST_YEAR = 1970;
    static final int LAST_YEAR = 9999;

    private PickerSteps() {
    }

    /** Keep {@code value} inside {@code [min, max]} by wrapping instead of clamping. */
    static int wrap(int value, int min, int max) {
        // floorMod keeps negative steps in range: wrap(0, 1, 12) is floorMod(-1, 12) + 1 = 12, and
        // wrap(13, 1, 12) is 0 + 1 = 1.
        return Math.floorMod(value - min, (max - min) + 1) + min;
    }

    static LocalDateTime year(LocalDateTime value, int by) {
        // Years clamp rather than wrap, so 9998 + 5 gives 9999; withYear moves 29 February to the
        // 28th in a non-leap year.
        return value.withYear(Math.max(FIRST_YEAR, Math.min(LAST_YEAR, value.getYear() + by)));
    }

    static LocalDateTime month(LocalDateTime value, int by) {
        // withMonth lowers a day the new month lacks to its last day, so 31 January + 1 becomes 28
        // or 29 February.
        return value.withMonth(wrap(value.getMonthValue() + by, 1, 12));
    }

    static LocalDateTime day(LocalDateTime value, int by) {
        // The range comes from the current month's length, so 31 January + 1 gives 1 January.
        return value.withDayOfMonth(
                wrap(value.getDayOfMonth() + by, 1, value.toLocalDate().lengthOfMonth()));
    }

    static LocalDateTime hour(LocalDateTime value, int by) {
        return value.withHour(wrap(value.getHour() + by, 0, 23));
    }

    static LocalDateTime minute(LocalDateTime value, int by) {
        return value.withMinute(wrap(value.getMinute() + by, 0, 59));
    }

    static LocalTime hour(LocalTime value, int by) {
        return value.withHour(wrap(value.getHour() + by, 0, 23));
    }

    static LocalTime minute(LocalTime value, int by) {
        return value.withMinute(wrap(value.getMinute() + by, 0, 59));
    }
}
