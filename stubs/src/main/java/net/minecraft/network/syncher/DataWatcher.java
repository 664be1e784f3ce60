// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.syncher.DataWatcher), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The server's synced entity data (Spigot name DataWatcher; Mojang
 * SynchedEntityData): the values an entity shows its viewers, by slot. Each slot remembers its
 * default and whether it changed since it was last packed.
 */
public class DataWatcher {
    private final Map<Integer, Slot<?>> slots = new TreeMap<>();

    /**
     * Adds a slot with its default value; the entities call this as they are built.
     */
    public <T> void define(DataWatcherObject<T> key, T defaultValue) {
        slots.put(key.a(), new Slot<>(key, defaultValue));
    }

    /**
     * The current value of the slot.
     */
    @SuppressWarnings("unchecked")
    public <T> T a(DataWatcherObject<T> key) {
        return ((Slot<T>) slot(key)).value;
    }

    /**
     * Sets the slot's value, marking it changed when it differs.
     */
    @SuppressWarnings("unchecked")
    public <T> void a(DataWatcherObject<T> key, T value) {
        Slot<T> slot = (Slot<T>) slot(key);
        if (!Objects.equals(slot.value, value)) {
            slot.value = value;
            slot.dirty = true;
        }
    }

    /**
     * The changed values, which then count as unchanged; null when none changed.
     */
    public List<c<?>> b() {
        List<c<?>> values = new ArrayList<>();
        for (Slot<?> slot : slots.values()) {
            if (slot.dirty) {
                slot.dirty = false;
                values.add(slot.value());
            }
        }
        return values.isEmpty() ? null : values;
    }

    /**
     * The values that differ from their defaults; null when all are at their defaults.
     */
    public List<c<?>> c() {
        List<c<?>> values = new ArrayList<>();
        for (Slot<?> slot : slots.values()) {
            if (!Objects.equals(slot.value, slot.defaultValue))
                values.add(slot.value());
        }
        return values.isEmpty() ? null : values;
    }

    private Slot<?> slot(DataWatcherObject<?> key) {
        Slot<?> slot = slots.get(key.a());
        if (slot == null)
            throw new IllegalArgumentException("No entity data slot " + key.a());
        return slot;
    }

    private static final class Slot<T> {
        private final DataWatcherObject<T> key;
        private final T defaultValue;
        private T value;
        private boolean dirty;

        private Slot(DataWatcherObject<T> key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        private c<T> value() {
            return c.a(key, value);
        }
    }

    /**
     * One synced value as packets carry it (Mojang SynchedEntityData.DataValue): slot id
     * ({@code a()}), type and value ({@code c()}).
     */
    public record c<T>(int a, DataWatcherSerializer<T> b, T c) {

        public static <T> c<T> a(DataWatcherObject<T> key, T value) {
            return new c<>(key.a(), key.serializer(), value);
        }

        @Override
        public String toString() {
            return a + "=" + c;
        }
    }
}
