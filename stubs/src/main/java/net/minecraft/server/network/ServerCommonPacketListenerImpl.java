// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.server.network.ServerCommonPacketListenerImpl), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;

/**
 * The server's packet listener base of a connected player: it holds
 * the connection in its private field {@code e} (which the adapter reads by reflection) and sends
 * packets through it ({@code b}).
 */
public class ServerCommonPacketListenerImpl {
    private final NetworkManager e;

    public ServerCommonPacketListenerImpl(NetworkManager connection) {
        this.e = connection;
    }

    /** Sends the packet. */
    public void b(Packet<?> packet) {
        e.send(packet);
    }

    public NetworkManager getConnection() {
        return e;
    }
}
