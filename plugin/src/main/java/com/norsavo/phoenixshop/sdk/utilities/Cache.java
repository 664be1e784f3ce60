/*
 * Keeps values in a process-wide ConcurrentHashMap keyed by string, optionally with a time to
 * live. fetch returns the stored value while it is unexpired; otherwise it runs the supplier,
 * stores the result and returns it.
 */
package com.norsavo.phoenixshop.sdk.utilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class Cache {
    private static class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long ttlMillis) {
            this.value = value;
            // A ttl of zero or less stores -1, which never expires. A ttl of 5000 set at time t
            // expires once the clock passes t + 5000.
            this.expiresAt = ttlMillis > 0 ? System.currentTimeMillis() + ttlMillis : -1;
        }

        boolean isExpired() {
            return expiresAt != -1 && System.currentTimeMillis() > expiresAt;
        }
    }

    private static final Map<String, Entry> cache = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T fetch(String key, long ttlMillis, Supplier<T> supplier) {
        Entry entry = cache.get(key);

        if (entry != null && !entry.isExpired()) {
            // The cast is unchecked, so reading a key with a different type than it was stored
            // with fails at the caller. A null value is cached like any other.
            return (T) entry.value;
        }

        T value = supplier.get();
        cache.put(key, new Entry(value, ttlMillis));
        return value;
    }

    public static <T> T fetch(String key, Supplier<T> supplier) {
        return fetch(key, -1, supplier);
    }

    public static void invalidate(String key) {
        cache.remove(key);
    }

    public static void clear() {
        cache.clear();
    }
}
