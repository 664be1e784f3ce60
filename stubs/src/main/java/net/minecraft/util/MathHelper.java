// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.util.MathHelper), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.util;

/**
 * The server's math helper (Spigot name MathHelper; Mojang Mth):
 * sine ({@code a}) and cosine ({@code b}) in float precision.
 */
public final class MathHelper {
    private MathHelper() {
    }

    public static float a(float radians) {
        return (float) Math.sin(radians);
    }

    public static float b(float radians) {
        return (float) Math.cos(radians);
    }
}
