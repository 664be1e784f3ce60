// Stand-in for the Bukkit API: the plain keyed map behind org.bukkit.Registry.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class SimpleRegistry<T extends Keyed> implements Registry<T> {

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    SimpleRegistry(Collection<? extends T> values) {
        for (T value : values) {
            entries.put(value.getKey(), value);
        }
    }

    @Override
    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.values().iterator();
    }
}
