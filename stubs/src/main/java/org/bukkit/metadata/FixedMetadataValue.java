// Stand-in for the Bukkit API (org.bukkit.metadata.FixedMetadataValue): a metadata value that never changes.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;
import org.bukkit.util.NumberConversions;

public class FixedMetadataValue implements MetadataValue {

    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public int asInt() {
        return NumberConversions.toInt(value);
    }

    @Override
    public long asLong() {
        return NumberConversions.toLong(value);
    }

    @Override
    public double asDouble() {
        return NumberConversions.toDouble(value);
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public void invalidate() {
    }
}
