// Stand-in for the server's metadata stores: metadata values of blocks (or any keyed object), per plug-in.
package org.bukkit.craftbukkit.v1_21_R7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class MetadataStore<T> {

    private final Map<String, Map<Plugin, MetadataValue>> values = new HashMap<>();
    private final Function<T, String> keyOf;

    public MetadataStore(Function<T, String> keyOf) {
        this.keyOf = keyOf;
    }

    public synchronized void set(T subject, String metadataKey, MetadataValue value) {
        values.computeIfAbsent(keyOf.apply(subject) + ":" + metadataKey, key -> new HashMap<>()).put(value.getOwningPlugin(), value);
    }

    public synchronized List<MetadataValue> get(T subject, String metadataKey) {
        Map<Plugin, MetadataValue> found = values.get(keyOf.apply(subject) + ":" + metadataKey);
        return found == null ? new ArrayList<>() : new ArrayList<>(found.values());
    }

    public synchronized boolean has(T subject, String metadataKey) {
        Map<Plugin, MetadataValue> found = values.get(keyOf.apply(subject) + ":" + metadataKey);
        return found != null && !found.isEmpty();
    }

    public synchronized void remove(T subject, String metadataKey, Plugin owningPlugin) {
        Map<Plugin, MetadataValue> found = values.get(keyOf.apply(subject) + ":" + metadataKey);
        if (found != null) {
            found.remove(owningPlugin);
        }
    }
}
