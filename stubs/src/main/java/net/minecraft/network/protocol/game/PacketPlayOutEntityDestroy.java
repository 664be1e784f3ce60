// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;

/**
 * The server's packet that removes entities from view (Spigot name PacketPlayOutEntityDestroy;
 * Mojang ClientboundRemoveEntitiesPacket).
 */
public record PacketPlayOutEntityDestroy(int... ids) implements Packet<Object> {
    @Override
    public String toString() {
        return "PacketPlayOutEntityDestroy[ids=" + Arrays.toString(ids) + "]";
    }
}
