// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.player.EntityHuman), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

/**
 * The server's player base class (Spigot name EntityHuman; Mojang
 * Player).
 */
public class EntityHuman extends EntityLiving {
    public EntityHuman(EntityTypes<?> type, World level) {
        super(type, level);
    }
}
