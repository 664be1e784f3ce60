// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.server.level.EntityPlayer), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.NetworkManager;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.level.World;

/**
 * The server's connected player (Spigot name EntityPlayer; Mojang
 * ServerPlayer): its connection is field {@code g}.
 */
public class EntityPlayer extends EntityHuman {
    /** The connection. */
    public PlayerConnection g;

    /**
     * A player whose connection hands the packets sent to it to {@code delivered}.
     */
    public EntityPlayer(World level, Consumer<Object> delivered) {
        super(new EntityTypes<>("player"), level);
        this.g = new PlayerConnection(new NetworkManager(delivered));
    }
}
