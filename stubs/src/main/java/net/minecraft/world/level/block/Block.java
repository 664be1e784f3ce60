// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.level.block.Block), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.level.block;

import org.bukkit.Material;

/**
 * The server's block type: one per material.
 */
public record Block(Material material) {
}
