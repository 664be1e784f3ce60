package com.norsavo.phoenixshop.lib.common.utils.objects.sealed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang.Validate;

/**
 * A HashMap that can be sealed to prevent modification.
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
@Getter
@Setter
@NoArgsConstructor
public class SealedHashMap<K, V> extends HashMap<K, V> {

    /**
     * Uses the same serial id value as the sealed list class.
     */
    private static final long serialVersionUID = 582113598043164068L;

    /**
     * The sealed status of the map.
     */
    private boolean sealed = true;

    /**
     * Constructs a SealedHashMap with the specified map.
     *
     * @param map the map to be added to this map
     */
    public SealedHashMap(Map<K, V> map) {
        // A null map gives an empty sealed map instead of throwing.
        if (map != null) {
            sealed = false;
            for (Entry<K, V> entry : map.entrySet()) {
                // Goes through the overridden put, which is why the seal is lifted around this
                // loop.
                this.put(entry.getKey(), entry.getValue());
            }
            sealed = true;
        }
    }

    /**
     * Puts a key-value pair into this map if it is not sealed.
     *
     * @param key   the key to be placed into the map
     * @param value the value to be placed into the map
     * @return the previous value associated with the key, or null if none
     */
    @Override
    public V put(K key, V value) {
        // Throws IllegalArgumentException when sealed rather than returning null.
        Validate.isTrue(!sealed, "HashMap sealed");
        return super.put(key, value);
    }

    /**
     * Copies all of the mappings from the specified map to this map if it is not sealed.
     *
     * @param m mappings to be stored in this map
     */
    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        Validate.isTrue(!sealed, "HashMap sealed");
        super.putAll(m);
    }

    /**
     * Removes the specified key and its corresponding value from this map if it is not sealed.
     *
     * @param key   the key whose mapping is to be removed from the map
     * @param value the value associated with the key to be removed
     * @return true if the key was removed, false otherwise
     */
    @Override
    public boolean remove(Object key, Object value) {
        // The single-argument remove is guarded separately below.
        Validate.isTrue(!sealed, "HashMap sealed");
        return super.remove(key, value);
    }

    /**
     * Removes the mapping for the specified key from this map if it is not sealed.
     *
     * @param key the key whose mapping is to be removed from the map
     * @return the previous value associated with the key, or null if none
     */
    @Override
    public V remove(Object key) {
        Validate.isTrue(!sealed, "HashMap sealed");
        return super.remove(key);
    }

    /**
     * Removes all of the mappings from this map if it is not sealed.
     */
    @Override
    public void clear() {
        Validate.isTrue(!sealed, "HashMap sealed");
        super.clear();
    }

    /**
     * Associates the value with the key if the key is absent and the map is not sealed.
     *
     * @param key   the key with which the value is to be associated
     * @param value the value to be associated with the key
     * @return the previous value associated with the key, or null if none
     */
    @Override
    public V putIfAbsent(K key, V value) {
        Validate.isTrue(!sealed, "HashMap sealed");
        return super.putIfAbsent(key, value);
    }

    /**
     * Merges the value into the mapping for the key if the map is not sealed.
     *
     * @param key               the key with which the resulting value is to be associated
     * @param value             the value to be merged
     * @param remappingFunction the function to recompute a value if present
     * @return the new value associated with the key, or null if none
     */
    @Override
    public V merge(K key, V value,
            BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        Validate.isTrue(!sealed, "HashMap sealed");
        return super.merge(key, value, remappingFunction);
    }

    /**
     * Replaces the entry for the specified key only if currently mapped to the specified old value
     * and if the map is not sealed.
     *
     * @param key      the key with which the old value is associated
     * @param oldValue the old value expected to be associated with the specified key
     * @param newValue the new value to be associated with the specified key
     * @return true if the value was replaced, false otherwise
     */
    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        Validate.isTrue(!sealed, "HashMap sealed");
        return super.replace(key, oldValue, newValue);
    }

    /**
     * Replaces the entry for the specified key only if it is currently mapped to some value
     * and if the map is not sealed.
     *
     * @param key   the key for which an existing value is to be replaced
     * @param value the new value to be associated with the key
     * @return the previous value associated with the specified key, or null if no mapping
     */
    @Override
    public V replace(K key, V value) {
        Validate.isTrue(!sealed, "HashMap sealed");
        return super.replace(key, value);
    }
}
