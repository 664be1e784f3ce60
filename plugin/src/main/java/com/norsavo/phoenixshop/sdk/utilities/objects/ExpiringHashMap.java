/*
 * Stores values in a concurrent map, each stamped with the time it was written, and reports an
 * entry as absent once more than the configured number of milliseconds has passed. Expired entries
 * are dropped only when a lookup finds them. Writing a key again through put or computeIfAbsent
 * restarts its time.
 */
package com.norsavo.phoenixshop.sdk.utilities.objects;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ExpiringHashMap<K, V> {

    /**
     * An entry stamped at 1000 with 500 here is still live at 1500 and expired at 1501, because
     * the check is strictly greater.
     */
    private final long expirationMillis;
    private final ConcurrentHashMap<K, ExpiringValue<V>> map = new ConcurrentHashMap<>();

    public ExpiringHashMap(long expiresInMillis) {
        this.expirationMillis = expiresInMillis;
    }

    public boolean containsKey(K key) {
        ExpiringValue<V> value = map.get(key);
        if (value == null || value.isExpired()) {
            map.remove(key);
            return false;
        }
        return true;
    }

    public V get(K key) {
        ExpiringValue<V> value = map.get(key);
        if (value == null || value.isExpired()) {
            map.remove(key);
            return null;
        }
        return value.getValue();
    }

    public void put(K key, V value) {
        map.put(key, new ExpiringValue<>(value, System.currentTimeMillis()));
    }

    public V computeIfAbsent(K key, Function<K, V> mappingFunction) {
        ExpiringValue<V> existing = map.get(key);
        if (existing == null || existing.isExpired()) {
            // The mapping function runs only for a missing or expired key, and a null result is
            // still stored and returned.
            V value = mappingFunction.apply(key);
            map.put(key, new ExpiringValue<>(value, System.currentTimeMillis()));
            return value;
        }
        return existing.getValue();
    }

    public V remove(K key) {
        ExpiringValue<V> value = map.remove(key);
        // An expired entry is removed but yields null, as a missing one does.
        return value != null && !value.isExpired() ? value.getValue() : null;
    }

    /**
     * This is a non-static inner class, so isExpired reads the enclosing map's expirationMillis.
     */
    private class ExpiringValue<T> {
        private final T value;
        private final long createdAt;

        ExpiringValue(T value, long createdAt) {
            this.value = value;
            this.createdAt = createdAt;
        }

        T getValue() {
            return value;
        }

        boolean isExpired() {
            return System.currentTimeMillis() - createdAt > expirationMillis;
        }
    }
}
