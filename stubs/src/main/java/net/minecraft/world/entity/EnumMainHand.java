// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.EnumMainHand), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

/**
 * The server's arms (Spigot name EnumMainHand; Mojang HumanoidArm),
 * under their mapped constant names.
 */
public enum EnumMainHand {
    /** LEFT. */
    a,
    /** RIGHT. */
    b
}
