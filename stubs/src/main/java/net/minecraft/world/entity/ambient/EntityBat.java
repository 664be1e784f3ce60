// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.ambient.EntityBat), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

/**
 * The server's bat (Spigot name EntityBat; Mojang Bat): whether it
 * rests, set with {@code x} and read with {@code p}.
 */
public class EntityBat extends EntityInsentient {
    private boolean resting;

    public EntityBat(EntityTypes<?> type, World level) {
        super(type, level);
    }

    public void x(boolean resting) {
        this.resting = resting;
    }

    public boolean p() {
        return resting;
    }
}
