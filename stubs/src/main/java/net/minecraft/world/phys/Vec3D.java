// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.phys.Vec3D), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.phys;

/**
 * The server's vector (Spigot name Vec3D; Mojang Vec3).
 */
public record Vec3D(double x, double y, double z) {
    public static final Vec3D ZERO = new Vec3D(0, 0, 0);
}
