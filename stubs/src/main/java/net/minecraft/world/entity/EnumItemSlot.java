// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.EnumItemSlot), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

/**
 * The server's equipment slots (Spigot name EnumItemSlot; Mojang
 * EquipmentSlot), under their mapped constant names.
 */
public enum EnumItemSlot {
    /** MAINHAND. */
    a,
    /** OFFHAND. */
    b,
    /** FEET. */
    c,
    /** LEGS. */
    d,
    /** CHEST. */
    e,
    /** HEAD. */
    f
}
