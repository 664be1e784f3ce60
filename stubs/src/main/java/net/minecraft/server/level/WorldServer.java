// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.server.level.WorldServer), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.World;

import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * The server's loaded world (Spigot name WorldServer; Mojang ServerLevel): entities added to it
 * join the stand-in server's Bukkit world.
 */
public class WorldServer extends World {

    public WorldServer(CraftWorld bukkitWorld) {
        super(bukkitWorld);
    }

    /**
     * Adds the entity's Bukkit view to the world; false when it has none or is there already.
     */
    public boolean addFreshEntity(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
        CraftWorld world = (CraftWorld) getWorld();
        if (entity.getBukkitEntity() == null || world.getEntities().contains(entity.getBukkitEntity()))
            return false;
        world.addEntity(entity.getBukkitEntity());
        return true;
    }
}
