// Stand-in for the Bukkit API (org.bukkit.FireworkEffect): a firework explosion value and its builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public final class FireworkEffect implements ConfigurationSerializable {

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        if (colors.isEmpty()) {
            throw new IllegalStateException("Cannot make FireworkEffect without any color");
        }
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public Type getType() {
        return type;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("flicker", flicker);
        data.put("trail", trail);
        data.put("colors", colors);
        data.put("fade-colors", fadeColors);
        data.put("type", type.name());
        return data;
    }

    @SuppressWarnings("unchecked")
    public static ConfigurationSerializable deserialize(Map<String, Object> map) {
        return builder().flicker(Boolean.TRUE.equals(map.get("flicker"))).trail(Boolean.TRUE.equals(map.get("trail")))
                .withColor((Iterable<?>) map.get("colors")).withFade((Iterable<?>) map.get("fade-colors"))
                .with(Type.valueOf((String) map.get("type"))).build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FireworkEffect)) {
            return false;
        }
        FireworkEffect that = (FireworkEffect) o;
        return flicker == that.flicker && trail == that.trail && type == that.type && colors.equals(that.colors)
                && fadeColors.equals(that.fadeColors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(flicker, trail, colors, fadeColors, type);
    }

    public enum Type {
        BALL,
        BALL_LARGE,
        STAR,
        BURST,
        CREEPER
    }

    public static final class Builder {
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = Objects.requireNonNull(type, "Cannot have null type");
            return this;
        }

        public Builder withFlicker() {
            return flicker(true);
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder withTrail() {
            return trail(true);
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color color) {
            colors.add(Objects.requireNonNull(color));
            return this;
        }

        public Builder withColor(Color... colors) {
            for (Color color : colors) {
                withColor(color);
            }
            return this;
        }

        public Builder withColor(Iterable<?> colors) {
            if (colors != null) {
                for (Object color : colors) {
                    withColor((Color) color);
                }
            }
            return this;
        }

        public Builder withFade(Color color) {
            fadeColors.add(Objects.requireNonNull(color));
            return this;
        }

        public Builder withFade(Color... colors) {
            for (Color color : colors) {
                withFade(color);
            }
            return this;
        }

        public Builder withFade(Iterable<?> colors) {
            if (colors != null) {
                for (Object color : colors) {
                    withFade((Color) color);
                }
            }
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect(flicker, trail, colors, fadeColors, type);
        }
    }
}
