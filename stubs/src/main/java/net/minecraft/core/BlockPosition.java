// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.core.BlockPosition), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.core;

/**
 * The server's block position (Spigot name BlockPosition; Mojang
 * BlockPos): three block coordinates, equal when the coordinates are.
 */
public record BlockPosition(int x, int y, int z) {
}
