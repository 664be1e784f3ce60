// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.sounds.SoundEffect), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.sounds;

/**
 * The server's sound event (Spigot name SoundEffect; Mojang
 * SoundEvent): a sound by its key, e.g. "block.stone.break".
 */
public record SoundEffect(String key) {
}
