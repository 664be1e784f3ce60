// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.EnumHand), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world;

/**
 * The server's hands (Spigot name EnumHand; Mojang
 * InteractionHand); the adapter reads the constants by their server names.
 */
public enum EnumHand {
    MAIN_HAND,
    OFF_HAND
}
