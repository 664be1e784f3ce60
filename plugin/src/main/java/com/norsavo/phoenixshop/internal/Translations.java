package com.norsavo.phoenixshop.internal;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.core.locales.providers.PluginTranslationsProvider;

import java.util.Arrays;
import java.util.Objects;

public final class Translations {

    /**
     * Null until register and again after clear; every lookup goes through getProvider, which
     * fails fast while it is null.
     */
    private static PluginTranslationsProvider provider;

    private Translations() {}

    public static void register(PhoenixShop plugin) {
        provider = plugin.getTranslationsProvider();
    }

    /** Reloads the current locale, falling back to English when none is set. */
    public static void reload() throws Exception {
        Locale locale = getProvider().getCurrentLocale();
        getProvider().changeTranslation(locale == null ? Locale.ENGLISH : locale);
    }

    public static void clear() {
        provider = null;
    }

    /** A translation with the `%prefix%` token filled in. */
    public static String[] t(String key, Object... placeholders) {
        // %prefix% is appended after the caller's placeholders, so each call also translates the
        // prefix key.
        return getProvider().translate(Translatable.key(key, withPrefix(placeholders)));
    }

    public static String[] t(Translatable translatable) {
        return getProvider().translate(translatable);
    }

    /** The word for an amount: `1 item` and `2 items`. Multi-line entries collapse to their first line. */
    public static String items(long amount) {
        return getProvider()
                .translate(Translatable.key(amount == 1 ? "words.item" : "words.items"))[0];
    }

    /**
     * A countdown rendered from the `words.time.*` units: every unit from the
     * largest non-zero one down to seconds, at least one second.
     */
    public static String countdown(long millis) {
        // Rounds up to whole seconds, at least 1. For example, 1001 ms gives 2 s, and 90061000 ms
        // gives "1 day 1 hour 1 minute 1 second".
        long seconds = Math.max(1, (millis + 999) / 1000);
        long[] values = {
            seconds / 86400,
            (seconds % 86400) / 3600,
            (seconds % 3600) / 60,
            seconds % 60
        };
        String[] keys = {"days", "hours", "minutes", "seconds"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Leading zero units are skipped, but zeros after the first shown unit are kept. For
            // example, 3600 s gives "1 hour 0 minutes 0 seconds".
            if (text.length() == 0 && values[i] == 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(word("words.time." + keys[i]).replace("%value%", String.valueOf(values[i])));
        }
        return text.toString();
    }

    /** A span shown as up to two consecutive units starting at the largest non-zero one; zero shows as seconds. */
    public static String duration(long millis) {
        // Truncates instead of rounding, and negative input becomes 0.
        long seconds = Math.max(0, millis / 1000);
        long[] values = {
            seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60
        };
        String[] keys = {"days", "hours", "minutes", "seconds"};
        StringBuilder text = new StringBuilder();
        int emitted = 0;
        for (int i = 0; i < values.length && emitted < 2; i++) {
            // A zero unit is skipped before anything has been emitted, except seconds as the last
            // unit, so 0 gives "0 seconds". After one unit, a zero ends the output. For example,
            // 3600 s gives "1 hour", while 3660 s gives "1 hour 1 minute".
            if (values[i] == 0 && (emitted != 0 || i < values.length - 1)) {
                if (emitted > 0) {
                    break;
                }
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(word("words.time." + keys[i]).replace("%value%", String.valueOf(values[i])));
            emitted++;
        }
        return text.toString();
    }

    private static String word(String key) {
        return getProvider().translate(Translatable.key(key))[0];
    }

    private static Object[] withPrefix(Object[] base) {
        // The two extra slots hold the token and its value, so the placeholders stay in key and
        // value pairs.
        Object[] out = Arrays.copyOf(base, base.length + 2);
        out[base.length] = "%prefix%";
        out[base.length + 1] = getProvider().translate(Translatable.key("plugin-prefix"))[0];
        return out;
    }

    public static PluginTranslationsProvider getProvider() {
        return Objects.requireNonNull(provider, "Translations not registered yet");
    }
}
