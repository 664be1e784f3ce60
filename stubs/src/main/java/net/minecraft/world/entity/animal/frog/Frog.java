// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.animal.frog.Frog), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

/**
 * The server's frog; its variant is kept by its Bukkit view.
 */
public class Frog extends EntityInsentient {
    public Frog(EntityTypes<?> type, World level) {
        super(type, level);
    }
}
