// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.server.network.PlayerConnection), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;

/**
 * The server's game packet listener of a player (Spigot name
 * PlayerConnection; Mojang ServerGamePacketListenerImpl).
 */
public class PlayerConnection extends ServerCommonPacketListenerImpl {
    public PlayerConnection(NetworkManager connection) {
        super(connection);
    }
}
