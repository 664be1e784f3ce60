// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.EntityPose), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

/**
 * The server's entity poses (Spigot name EntityPose; Mojang Pose);
 * the adapter converts to them by name.
 */
public enum EntityPose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    LONG_JUMPING,
    DYING,
    CROAKING,
    USING_TONGUE,
    SITTING,
    ROARING,
    SNIFFING,
    EMERGING,
    DIGGING,
    SLIDING,
    SHOOTING,
    INHALING
}
