/*
 * Maps each key to a list of values, creating an empty CopyOnWriteArrayList on first access so
 * callers can iterate a list while others add to it. Every method except map and iterator is
 * synchronized on the instance; iterator walks a snapshot taken under that lock, so changing the
 * map during iteration does not throw. Removing values drops a key once its list becomes empty.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class ListMap<K,V> implements Iterable<Map.Entry<K, List<V>>> {

    private final HashMap<K, List<V>> hashMap = new HashMap<>();

    public HashMap<K, List<V>> map() {
        // Returns the backing map itself, with no locking or copying.
        return hashMap;
    }

    public synchronized List<V> get(K key) {
        // Even a read stores a new empty list for an unknown key, so calling get alone makes
        // isEmpty return false.
        List<V> data = hashMap.get(key);
        if(data == null) {
            data = createList();
            hashMap.put(key, data);
        }
        return data;
    }

    public synchronized V add(K key, V value) {
        get(key).add(value);
        return value;
    }

    public synchronized V add(K key, int index, V value) {
        get(key).add(index, value);
        return value;
    }

    /**
     * Returns the given value whether or not it was present.
     */
    public synchronized V remove(K key, V value) {
        List<V> data = hashMap.get(key);
        if(data != null) {
            data.remove(value);
            if(data.isEmpty()) hashMap.remove(key);
        }
        return value;
    }

    public synchronized List<V> remove(K key) {
        return hashMap.remove(key);
    }

    public synchronized void removeIf(K key, Predicate<? super V> filter) {
        List<V> data = hashMap.get(key);
        if(data != null) {
            data.removeIf(filter);
            if(data.isEmpty()) hashMap.remove(key);
        }
    }

    public synchronized boolean contains(K key, V value) {
        List<V> data = hashMap.get(key);
        return data != null && data.contains(value);
    }

    public synchronized void clear(K key) {
        // The detached list is also emptied, so any caller still holding it sees no elements.
        List<V> data = hashMap.remove(key);
        if(data != null) {
            data.clear();
        }
    }

    public synchronized int size(K key) {
        List<V> data = hashMap.get(key);
        return data == null ? 0 : data.size();
    }

    public synchronized boolean isEmpty() {
        return hashMap.isEmpty();
    }

    public synchronized void clear() {
        hashMap.clear();
    }

    public synchronized Set<Map.Entry<K, List<V>>> entrySet() {
        // The set and its entries are fresh, but each entry still points to the live list, so
        // edits made through it reach the map.
        Set<Map.Entry<K, List<V>>> entries = new LinkedHashSet<>();
        for(Map.Entry<K, List<V>> entry : hashMap.entrySet()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
        }
        return Collections.unmodifiableSet(entries);
    }

    public synchronized Collection<List<V>> values() {
        return Collections.unmodifiableList(new ArrayList<>(hashMap.values()));
    }

    @Override
    public Iterator<Map.Entry<K,List<V>>> iterator() {
        return entrySet().iterator();
    }

    protected List<V> createList() {
        return new CopyOnWriteArrayList<>();
    }
}
