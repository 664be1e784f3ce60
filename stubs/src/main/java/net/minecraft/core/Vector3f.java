// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.core.Vector3f), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.core;

/**
 * The server's rotations of an armor stand part (Spigot name
 * Vector3f; Mojang Rotations): angles about x ({@code a()}), y ({@code b()}) and z ({@code c()}).
 */
public record Vector3f(float a, float b, float c) {
}
