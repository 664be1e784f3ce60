/*
 * Memoises values in an access-ordered map capped at a changeable limit: each get or put marks a
 * key most recently used, and an over-limit put evicts the least recently used. Every access locks
 * the map.
 */
package com.norsavo.phoenixshop.sdk.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tiny LRU map bounded at runtime, for hot-path memoisation (no extra dependency). */
public final class BoundedCache<K, V> {

    private final Map<K, V> entries;
    private volatile int limit;

    public BoundedCache(int limit) {
        // Zero or negative limits become 1.
        this.limit = Math.max(1, limit);
        // The true flag orders entries by access, so the first key is the least recently used.
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > BoundedCache.this.limit;
            }
        };
    }

    /** @return the cached value, or {@code null} when absent. */
    public V get(K key) {
        synchronized (entries) {
            return entries.get(key);
        }
    }

    public void put(K key, V value) {
        synchronized (entries) {
            entries.put(key, value);
        }
    }

    public void setLimit(int limit) {
        this.limit = Math.max(1, limit);
        synchronized (entries) {
            // Each put evicts at most one entry, so a lowered limit is enforced here; five entries
            // under limit 2 lose the three oldest.
            while (entries.size() > this.limit) {
                K eldest = entries.keySet().iterator().next();
                entries.remove(eldest);
            }
        }
    }

    public int getLimit() {
        return limit;
    }

    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
