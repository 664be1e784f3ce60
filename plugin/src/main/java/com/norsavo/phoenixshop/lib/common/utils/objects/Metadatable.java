/*
 * Stores arbitrary values under string keys, each wrapped in a MetadataValue whose as methods read
 * it back with casts. Lookups always return a new wrapper, even for missing keys, and setMetadata
 * and removeMetadata return this for chaining.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import com.google.common.primitives.Primitives;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.Color;
import org.bukkit.Material;

@Getter
public class Metadatable {

    private final Map<String, MetadataValue> hashMap = new HashMap<>();

    public MetadataValue getMetadata(String key) {
        // A missing key and a key stored with null both give a wrapper around null.
        return new MetadataValue(hashMap.get(key) == null ? null : hashMap.get(key).object);
    }

    public MetadataValue getMetadataOrDefault(String key, Object defaultVaue) {
        // Only a missing key gets the default; a key set to null still yields null.
        return new MetadataValue(hashMap.get(key) == null ? defaultVaue : hashMap.get(key).object);
    }

    public Metadatable setMetadata(String key, Object value) {
        hashMap.put(key, new MetadataValue(value));
        return this;
    }

    public Metadatable removeMetadata(String key) {
        hashMap.remove(key);
        return this;
    }

    public void importData(Metadatable metadata) {
        // Copies the other map's wrappers, overwriting keys present in both.
        hashMap.putAll(metadata.getHashMap());
    }

    @AllArgsConstructor
    public class MetadataValue {

        private final Object object;

        public <T> T as(Class<T> clazz) {
            // Primitives.wrap turns int.class into Integer.class, so primitive classes work; a
            // value of another type throws ClassCastException.
            return object == null ? null : Primitives.wrap(clazz).cast(object);
        }

        public String asString() {
            return object == null ? null : object.toString();
        }

        public int asInt() {
            // The cast needs a stored Integer; a Long or Double throws ClassCastException, and
            // null gives 0.
            return object == null ? 0 : (int) object;
        }

        public double asDouble() {
            return object == null ? 0.0 : (double) object;
        }

        public short asShort() {
            return object == null ? 0 : (short) object;
        }

        public byte asByte() {
            return object == null ? 0 : (byte) object;
        }

        public Color asColor() {
            return object == null ? null : (Color) object;
        }

        public Material asMaterial() {
            return object == null ? null : (Material) object;
        }

        public Object asObject() {
            return object;
        }
    }
}
