// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.EntityInsentient), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.World;

/**
 * The server's mob (Spigot name EntityInsentient; Mojang Mob): a
 * living entity whose AI can be switched off.
 */
public class EntityInsentient extends EntityLiving {
    private boolean noAi;

    public EntityInsentient(EntityTypes<?> type, World level) {
        super(type, level);
    }

    /** Sets whether its AI is off. */
    public void u(boolean noAi) {
        this.noAi = noAi;
    }
}
