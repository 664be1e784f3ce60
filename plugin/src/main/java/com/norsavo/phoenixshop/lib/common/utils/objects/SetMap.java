/*
 * Maps each key to a HashSet of values, created on first get or add; unlike ListMap it takes no
 * lock. Emptying a key's set through remove, removeIf or clear(key) leaves the empty set in the
 * map instead of removing the key.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class SetMap<K,V> implements Iterable<Map.Entry<K, Set<V>>> {

    private HashMap<K, Set<V>> hashMap = new HashMap<>();

    public Set<V> get(K key) {
        // Reading an unknown key stores a new empty set for it.
        Set<V> data = hashMap.get(key);
        if(data == null) {
            data = createSet();
            hashMap.put(key, data);
        }
        return data;
    }

    public V add(K key, V value) {
        Set<V> data = hashMap.get(key);
        if(data == null) {
            data = createSet();
            hashMap.put(key, data);
        }
        data.add(value);
        return value;
    }

    public V remove(K key, V value) {
        Set<V> data = hashMap.get(key);
        // Returns the given value whether or not it was present.
        if(data != null) data.remove(value);
        return value;
    }

    public void removeIf(K key, Predicate<? super V> filter) {
        Set<V> data = hashMap.get(key);
        if(data != null) data.removeIf(filter);
    }

    public boolean contains(K key, V value) {
        Set<V> data = hashMap.get(key);
        if(data != null) return data.contains(value);
        return false;
    }

    public void clear(K key) {
        Set<V> data = hashMap.get(key);
        if(data != null) data.clear();
    }

    public int size(K key) {
        Set<V> data = hashMap.get(key);
        if(data != null) return data.size();
        return 0;
    }

    public void clear() {
        hashMap.clear();
    }

    public Set<Map.Entry<K, Set<V>>> entrySet() {
        // entrySet, values and iterator are live views of the backing map, so adding or removing
        // keys while iterating makes HashMap throw ConcurrentModificationException.
        return hashMap.entrySet();
    }

    public Collection<Set<V>> values() {
        return hashMap.values();
    }

    @Override
    public Iterator<Map.Entry<K,Set<V>>> iterator() {
        return entrySet().iterator();
    }

    protected Set<V> createSet() {
        return Sets.newHashSet();
    }
}
