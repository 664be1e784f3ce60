// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.ai.attributes.AttributeModifiable), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.ai.attributes;

/**
 * The server's attribute of one entity (Spigot name
 * AttributeModifiable; Mojang AttributeInstance): its key and base value.
 */
public record AttributeModifiable(String attribute, double baseValue) {
}
