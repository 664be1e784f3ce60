// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.Interaction), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.World;

/**
 * The server's interaction entity; its size and responsiveness are
 * kept by its Bukkit view.
 */
public class Interaction extends Entity {
    public Interaction(EntityTypes<?> type, World level) {
        super(type, level);
    }
}
