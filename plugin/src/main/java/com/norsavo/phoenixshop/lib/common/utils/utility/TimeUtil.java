package com.norsavo.phoenixshop.lib.common.utils.utility;

import java.util.concurrent.TimeUnit;

/**
 * Utility class for formatting time.
 * Provides methods to format time in seconds into a readable format.
 */
public class TimeUtil {
    /**
     * Formats seconds into a long, human-readable format (days, hours, minutes, and seconds).
     * 
     * @param secondsIn The time in seconds to be formatted.
     * @return A formatted string in the form of "X days, Y hours, Z minutes W seconds".
     */
    public static String formatSecondsLong(long secondsIn) {
        long dayCount = TimeUnit.SECONDS.toDays(secondsIn);
        // Each unit is removed before the next is computed. For example, 90061 gives 1 day, 1
        // hour, 1 minute 1 second.
        long secondsCount = secondsIn - TimeUnit.DAYS.toSeconds(dayCount);
        long hourCount = TimeUnit.SECONDS.toHours(secondsCount);
        secondsCount = secondsCount - TimeUnit.HOURS.toSeconds(hourCount);
        long minutesCount = TimeUnit.SECONDS.toMinutes(secondsCount);
        secondsCount = secondsCount - TimeUnit.MINUTES.toSeconds(minutesCount);
        StringBuilder sb = new StringBuilder();
        if (dayCount != 0) {
            sb.append(String.format("%d %s, ", dayCount, (dayCount == 1 ? "day" : "days")));
        }

        if (hourCount != 0) {
            sb.append(String.format("%d %s, ", hourCount, (hourCount == 1 ? "hour" : "hours")));
        }

        if (minutesCount != 0) {
            // Minutes are followed by a space with no comma, and trailing separators are kept when
            // later units are zero. For example, 3600 gives "1 hour, ".
            sb.append(String.format("%d %s ", minutesCount, (minutesCount == 1 ? "minute" : "minutes")));
        }

        if (secondsCount != 0) {
            sb.append(String.format("%d %s", secondsCount, (secondsCount == 1 ? "second" : "seconds")));
        }

        // Zero is special-cased because every unit check above skips it. Negative input produces
        // negative counts rather than this text.
        if (secondsIn == 0) {
            sb.append(String.format("%s", "0 seconds"));
        }

        return sb.toString();
    }

    /**
     * Formats seconds into a short, human-readable format (hours, minutes, and seconds).
     *
     * @param timeInSeconds The time in seconds to be formatted.
     * @return A formatted string in the form of "Xh Ym Zs".
     */
    public static String formatSecondsShort(int timeInSeconds) {
        // Hours are not wrapped into days. For example, 90061 gives "25h 1m 1s".
        int secondsLeft = timeInSeconds % 3600 % 60;
        int minutes = (int) Math.floor(timeInSeconds % 3600 / 60);
        int hours = (int) Math.floor(timeInSeconds / 3600);
        if (minutes == 0 && hours == 0) {
            return  secondsLeft + "s";
        } else if (hours == 0) {
            return minutes + "m " + secondsLeft + "s";
        }
        return hours + "h " + minutes + "m " + secondsLeft + "s";
    }

    /**
     * Formats the largest unit of time from milliseconds into a string.
     * 
     * The method converts a given duration in milliseconds into the largest possible unit of time (days, hours, minutes, or seconds).
     * It returns a string representing the largest unit, followed by the corresponding time unit (e.g., "1 day", "2 hours").
     * If the duration is zero or negative, it returns "0 seconds".
     * The string includes pluralization based on the value (e.g., "1 day" vs "2 days").
     *
     * @param millis The duration in milliseconds to be formatted.
     * @return A string representing the largest unit of time with appropriate pluralization.
     */
    public static String formatLargestUnit(long millis) {
        if (millis <= 0) {
            return "0 seconds";
        }

        long days = TimeUnit.MILLISECONDS.toDays(millis);
        if (days > 0) {
            return days + (days == 1 ? " day" : " days");
        }

        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        if (hours > 0) {
            return hours + (hours == 1 ? " hour" : " hours");
        }

        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        if (minutes > 0) {
            return minutes + (minutes == 1 ? " minute" : " minutes");
        }

        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        // Any duration under one second reaches here and prints "0 seconds".
        return seconds + (seconds == 1 ? " second" : " seconds");
    }

    /**
     * Format a time duration in milliseconds, starting at the largest non-zero unit (days, hours, minutes) and always ending with seconds, with configurable formats.
     *
     * @param millis The time duration in milliseconds.
     * @param daysFormat The format for days (e.g., "&6&l%value% &eDays").
     * @param hoursFormat The format for hours (e.g., "&6&l%value% &eHours").
     * @param minutesFormat The format for minutes (e.g., "&6&l%value% &eMinutes").
     * @param secondsFormat The format for seconds (e.g., "&6&l%value% &eSeconds").
     * @return Formatted string with every unit from the largest non-zero one down to seconds, separated by spaces.
     */
    public static String formatLargestUnit(long millis, String daysFormat, String hoursFormat, String minutesFormat, String secondsFormat) {
        if (millis <= 0) {
            return secondsFormat.replace("%value%", "0");
        }

        // Sub-second milliseconds are truncated.
        long remaining = TimeUnit.MILLISECONDS.toSeconds(millis);
        long days = remaining / (24 * 3600);
        remaining %= (24 * 3600);
        long hours = remaining / 3600;
        remaining %= 3600;
        long minutes = remaining / 60;
        long seconds = remaining % 60;

        StringBuilder builder = new StringBuilder();
        if (days > 0) {
            builder.append(daysFormat.replace("%value%", String.valueOf(days))).append(" ");
        }
        // Once a larger unit is shown, every smaller unit is printed even when zero. For example,
        // 1 day exactly gives "1 Days 0 Hours 0 Minutes 0 Seconds" with the sample formats.
        if (hours > 0 || days > 0) {
            builder.append(hoursFormat.replace("%value%", String.valueOf(hours))).append(" ");
        }
        if (minutes > 0 || hours > 0 || days > 0) {
            builder.append(minutesFormat.replace("%value%", String.valueOf(minutes))).append(" ");
        }
        builder.append(secondsFormat.replace("%value%", String.valueOf(seconds)));

        return builder.toString();
    }

    /**
     * Formats a given number of seconds into a human-readable time string in the format of minutes:seconds.
     *
     * @param seconds The total number of seconds to be formatted.
     * @return The formatted time string, or "-:--" for negative input.
     */
    public static String formatSeconds(int seconds) {
        if (seconds == 0) {
            return "0:00";
        }

        if (seconds < 0) {
            return "-:--";
        }

        // Minutes are not wrapped into hours. For example, 3725 gives "62:05".
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        StringBuilder sb = new StringBuilder();
        sb.append(minutes).append(':');

        if (remainingSeconds < 10) {
            sb.append('0');
        }

        sb.append(remainingSeconds);
        return sb.toString();
    }
}
