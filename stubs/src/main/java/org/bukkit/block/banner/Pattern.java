// Stand-in for the Bukkit API (org.bukkit.block.banner.Pattern): a banner pattern with its colour.
package org.bukkit.block.banner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.DyeColor;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class Pattern implements ConfigurationSerializable {

    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(DyeColor color, PatternType pattern) {
        this.color = color;
        this.pattern = pattern;
    }

    public Pattern(Map<String, Object> map) {
        this(DyeColor.valueOf(String.valueOf(map.get("color"))), PatternType.valueOf(String.valueOf(map.get("pattern"))));
    }

    public DyeColor getColor() {
        return color;
    }

    public PatternType getPattern() {
        return pattern;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("color", color.name());
        data.put("pattern", pattern.name());
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Pattern && ((Pattern) obj).color == color && ((Pattern) obj).pattern == pattern;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, pattern);
    }
}
