package com.norsavo.phoenixshop.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.UnaryOperator;

/**
 * A bounded LRU cache of string conversion results, keyed by the raw input. Null keys and keys
 * longer than {@link #MAX_KEY} bypass the cache; a limit of 0 disables and empties it.
 */
public final class ParseCache {

    /** Upper bound for the configured limit; larger limits are clamped to it. */
    public static final int MAX_LIMIT = 65536;
    /** Keys longer than this bypass the cache. */
    public static final int MAX_KEY = 2048;

    private final IntSupplier limit;
    private final UnaryOperator<String> loader;
    private final Map<String, String> entries = new LinkedHashMap<>(256, 0.75f, true);

    public ParseCache(IntSupplier limit, UnaryOperator<String> loader) {
        this.limit = limit;
        this.loader = loader;
    }

    /** @return the converted value, computed once per input while it stays cached. */
    public String get(String key) {
        // The limit is re-read on every call and clamped to 0..MAX_LIMIT, so a negative supplier
        // value disables the cache.
        int cap = Math.max(0, Math.min(MAX_LIMIT, limit.getAsInt()));
        if (key == null || cap == 0 || key.length() > MAX_KEY) {
            if (cap == 0) {
                clear();
            }
            // A bypassed key is still converted, but its result is never stored.
            return loader.apply(key);
        }

        synchronized (entries) {
            String hit = entries.get(key);
            if (hit != null) {
                return hit;
            }
        }

        // Load outside the lock.
        String value = loader.apply(key);
        if (value == null) {
            // Null results are not cached, so a null-returning input is reloaded on every call.
            return null;
        }

        synchronized (entries) {
            entries.put(key, value);
            Iterator<String> eldest = entries.keySet().iterator();
            // The cap may have shrunk since the last call, so this loop can evict many entries at
            // once, least recently used first.
            while (entries.size() > cap && eldest.hasNext()) {
                eldest.next();
                eldest.remove();
            }
        }
        return value;
    }

    public void clear() {
        synchronized (entries) {
            if (!entries.isEmpty()) {
                entries.clear();
            }
        }
    }

    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }
}
