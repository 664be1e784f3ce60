// Stand-in for the Bukkit API (org.bukkit.block.banner.PatternType): every banner pattern name (from XSeries' XPatternType).
package org.bukkit.block.banner;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum PatternType implements Keyed {
    BASE, SQUARE_BOTTOM_LEFT, SQUARE_BOTTOM_RIGHT, SQUARE_TOP_LEFT, SQUARE_TOP_RIGHT, STRIPE_BOTTOM,
    STRIPE_TOP, STRIPE_LEFT, STRIPE_RIGHT, STRIPE_CENTER, STRIPE_MIDDLE, STRIPE_DOWNRIGHT,
    STRIPE_DOWNLEFT, SMALL_STRIPES, CROSS, STRAIGHT_CROSS, TRIANGLE_BOTTOM, TRIANGLE_TOP,
    TRIANGLES_BOTTOM, TRIANGLES_TOP, DIAGONAL_LEFT, DIAGONAL_UP_RIGHT, DIAGONAL_UP_LEFT, DIAGONAL_RIGHT,
    CIRCLE, RHOMBUS, HALF_VERTICAL, HALF_HORIZONTAL, HALF_VERTICAL_RIGHT, HALF_HORIZONTAL_BOTTOM,
    BORDER, CURLY_BORDER, CREEPER, GRADIENT, GRADIENT_UP, BRICKS,
    SKULL, FLOWER, MOJANG, GLOBE, PIGLIN, FLOW,
    GUSTER;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public String getIdentifier() {
        return name().toLowerCase(Locale.ROOT);
    }
}
