package com.norsavo.phoenixshop.managers.shop;

import java.util.Calendar;
import java.util.Locale;

import lombok.Getter;

/**
 * Restock schedule: when a category's stock returns.
 * Parsed from one string, three notations:
 *
 * <pre>
 * off / never                      no automatic restock
 * &lt;d>d &lt;h>h &lt;m>m &lt;s>s                refill this long after depletion
 * daily HH:MM                      every day at HH:MM (local time)
 * weekly mon HH:MM                 every week on that day at HH:MM
 * monthly DD HH:MM                 every month on that day-of-month
 * </pre>
 *
 * Immutable value object; {@link #parse} accepts null/blank (as off).
 */
@Getter
public class Restock {

  public static final Restock OFF = new Restock(Mode.OFF, 0, 0, 0, 0);

  private static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
  private static final String[] WEEKDAYS = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };

  private final Mode mode;
  private final long wait;
  private final int hour;
  private final int minute;
  private final int day;

  private Restock(Mode mode, long wait, int hour, int minute, int day) {
    this.mode = mode;
    this.wait = wait;
    this.hour = hour;
    this.minute = minute;
    this.day = day;
  }

  public static Restock parse(String text) {
    if (text == null || text.trim().isEmpty())
      return OFF;
    String[] parts = text.trim().toLowerCase(Locale.ENGLISH).split("\\s+");
    return switch (parts[0]) {
      case "off", "never" -> OFF;
      case "daily" -> clock(Mode.DAILY, parts, 1, 1);
      case "weekly" -> clock(Mode.WEEKLY, parts, 2, dayOfWeek(parts));
      case "monthly" -> clock(Mode.MONTHLY, parts, 2, dayOfMonth(parts));
      default -> {
        long wait = readWait(String.join("", parts));
        // Anything unrecognised, including junk durations, becomes OFF rather than an error.
        yield wait <= 0 ? OFF : new Restock(Mode.AFTER, wait, 0, 0, 0);
      }
    };
  }

  /**
   * Build from the typed config block. The rule parts are mapped back into the
   * exact string form this parser already understands (the type + its matching
   * day/time group, see {@link RestockConfig}), so behaviour is identical to a
   * hand-written string — anything unparseable degrades gracefully to OFF inside
   * {@link #parse}.
   */
  public static Restock of(RestockConfig config) {
    if (config == null || config.getType() == null)
      return OFF;
    String time = (config.getTime() == null || config.getTime().trim().isEmpty())
        ? "00:00"
        : config.getTime().trim();
    String day = config.getDay() == null ? "" : config.getDay().trim();
    return switch (config.getType()) {
      case INTERVAL -> parse(config.getEvery());
      case DAILY -> parse("daily " + time);
      // Only the first three letters are kept so "Tuesday" becomes "tue", matching DAYS; shorter
      // or unknown names end up as Monday.
      case WEEKLY -> parse("weekly " + (day.length() >= 3 ? day.substring(0, 3) : "mon") + " " + time);
      case MONTHLY -> parse("monthly " + (day.isEmpty() ? "1" : day) + " " + time);
      default -> OFF;
    };
  }

  /** Serialize to the typed config block. */
  public RestockConfig toConfig() {
    RestockConfig config = new RestockConfig();
    switch (mode) {
      case AFTER -> {
        config.setType(RestockConfig.Type.INTERVAL);
        config.setEvery(writeWait(wait));
      }
      case DAILY -> {
        config.setType(RestockConfig.Type.DAILY);
        config.setTime(time());
      }
      case WEEKLY -> {
        config.setType(RestockConfig.Type.WEEKLY);
        // day holds a Calendar.DAY_OF_WEEK value, 1 for Sunday through 7 for Saturday, so
        // subtracting one indexes WEEKDAYS and DAYS.
        config.setDay(WEEKDAYS[day - 1]);
        config.setTime(time());
      }
      case MONTHLY -> {
        config.setType(RestockConfig.Type.MONTHLY);
        config.setDay(String.valueOf(day));
        config.setTime(time());
      }
      default -> config.setType(RestockConfig.Type.NEVER);
    }
    return config;
  }

  /** True if {@code text} is blank or a notation this parser accepts. */
  public static boolean isValid(String text) {
    if (text == null || text.trim().isEmpty())
      return true;
    String value = text.trim();
    // Any other text counts as valid only if parsing does not fall back to OFF.
    return "off".equalsIgnoreCase(value) || "never".equalsIgnoreCase(value)
        || parse(value).isOn();
  }

  public boolean isOn() {
    return mode != Mode.OFF;
  }

  /**
   * Next restock instant for a group depleted at {@code depletedAt}, or -1
   * when the group never auto-restocks.
   */
  public long nextAfter(long depletedAt) {
    if (mode == Mode.OFF)
      return -1;
    if (mode == Mode.AFTER)
      return depletedAt + wait;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(depletedAt);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    if (mode == Mode.WEEKLY) {
      calendar.set(Calendar.DAY_OF_WEEK, day);
    } else if (mode == Mode.MONTHLY) {
      // Months shorter than the configured day restock on their last day instead; parsing caps day
      // at 28, so this clamp only matters for values built elsewhere.
      calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }
    // Strictly later than depletion: a group emptied exactly at the restock time waits a full
    // period instead of refilling at once.
    if (calendar.getTimeInMillis() <= depletedAt) {
      step(calendar);
    }
    return calendar.getTimeInMillis();
  }

  /**
   * Most recent instant at or before {@code now} that this group should
   * restock, or -1 for {@link Mode#AFTER} and off.
   */
  public long lastAt(long now) {
    if (mode == Mode.OFF || mode == Mode.AFTER)
      return -1;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(now);
    place(calendar);
    // place() only moves the time within the current day, week or month, so it can land after now;
    // stepping back one period and placing again gives the previous occurrence.
    if (calendar.getTimeInMillis() > now) {
      switch (mode) {
        case WEEKLY -> calendar.add(Calendar.WEEK_OF_YEAR, -1);
        case MONTHLY -> {
          // Anchor the day first so add(MONTH,-1) steps back exactly one month
          // (from a 31st, setting the month before the day clamps to the 30th).
          calendar.set(Calendar.DAY_OF_MONTH, 1);
          calendar.add(Calendar.MONTH, -1);
        }
        default -> calendar.add(Calendar.DAY_OF_MONTH, -1);
      }
      // Placing again re-applies the weekday or the clamped day-of-month for the new month, e.g.
      // day 31 in a 30-day month lands on the 30th.
      place(calendar);
    }
    return calendar.getTimeInMillis();
  }

  /**
   * Returns milliseconds, or -1 for blank or malformed text.
   */
  public static long duration(String text) {
    if (text == null || text.trim().isEmpty())
      return -1;
    return readWait(text.trim().toLowerCase(Locale.ENGLISH));
  }

  private void place(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    if (mode == Mode.WEEKLY) {
      calendar.set(Calendar.DAY_OF_WEEK, day);
    } else if (mode == Mode.MONTHLY) {
      calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }
  }

  @Override
  public String toString() {
    return switch (mode) {
      case AFTER -> writeWait(wait);
      case DAILY -> "daily " + time();
      case WEEKLY -> "weekly " + DAYS[day - 1] + " " + time();
      case MONTHLY -> "monthly " + day + " " + time();
      default -> "off";
    };
  }

  private String time() {
    return String.format("%02d:%02d", hour, minute);
  }

  private void step(Calendar calendar) {
    switch (mode) {
      case WEEKLY -> calendar.add(Calendar.WEEK_OF_YEAR, 1);
      case MONTHLY -> calendar.add(Calendar.MONTH, 1);
      default -> calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
  }

  private static Restock clock(Mode mode, String[] parts, int timeAt, int day) {
    String when = parts.length > timeAt ? parts[timeAt] : "00:00";
    String[] hm = when.split(":");
    try {
      // Hour and minute are clamped, not rejected: "25:70" becomes 23:59. Only non-numeric text
      // gives OFF.
      int hour = Math.min(23, Math.max(0, Integer.parseInt(hm[0])));
      int minute = hm.length > 1 ? Math.min(59, Math.max(0, Integer.parseInt(hm[1]))) : 0;
      return new Restock(mode, 0, hour, minute, day);
    } catch (NumberFormatException ignored) {
      return OFF;
    }
  }

  private static int dayOfWeek(String[] parts) {
    if (parts.length > 1)
      for (int i = 0; i < DAYS.length; i++) {
        if (DAYS[i].equals(parts[1]))
          return i + 1;
      }
    // Unknown or missing weekday names default to Monday rather than failing.
    return Calendar.MONDAY;
  }

  private static int dayOfMonth(String[] parts) {
    try {
      // Day-of-month is clamped to 1..28 so every month has it; non-numbers fall back to 1.
      return parts.length > 1 ? Math.min(28, Math.max(1, Integer.parseInt(parts[1]))) : 1;
    } catch (NumberFormatException ignored) {
      return 1;
    }
  }

  /** Parses <d><unit>... durations; -1 on junk. */
  private static long readWait(String text) {
    long total = 0;
    long number = 0;
    boolean hasNumber = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c >= '0' && c <= '9') {
        // Reset to zero after each unit letter so "1h30m" reads 1 then 30, not 130.
        number = (hasNumber ? number : 0) * 10 + (c - '0');
        hasNumber = true;
        continue;
      }
      long unit = millis(c);
      if (!hasNumber || unit <= 0)
        return -1;
      // Units may repeat and add up: "1h1h" gives 7200000.
      total += number * unit;
      hasNumber = false;
    }
    // A trailing number with no unit ("90") or a zero total ("0m") is rejected as -1.
    return hasNumber || total <= 0 ? -1 : total;
  }

  private static long millis(char c) {
    return switch (c) {
      case 's' -> 1000L;
      case 'm' -> 60000L;
      case 'h' -> 3600000L;
      case 'd' -> 86400000L;
      default -> -1L;
    };
  }

  private static String writeWait(long millis) {
    StringBuilder out = new StringBuilder();
    millis = append(out, millis, 86400000L, 'd');
    millis = append(out, millis, 3600000L, 'h');
    millis = append(out, millis, 60000L, 'm');
    append(out, millis, 1000L, 's');
    // Zero or sub-second waits print as "0s", which readWait rejects; parsing that string gives
    // OFF.
    return out.length() == 0 ? "0s" : out.toString();
  }

  private static long append(StringBuilder out, long millis, long unit, char letter) {
    long amount = millis / unit;
    if (amount > 0)
      out.append(amount).append(letter);
    return millis % unit;
  }

  public enum Mode {
    OFF, AFTER, DAILY, WEEKLY, MONTHLY
  }
}
