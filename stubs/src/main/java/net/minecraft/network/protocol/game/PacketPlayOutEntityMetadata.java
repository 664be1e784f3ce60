// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

/**
 * The server's packet that sends synced values of an entity (Spigot name
 * PacketPlayOutEntityMetadata; Mojang ClientboundSetEntityDataPacket): entity id {@code b()},
 * values {@code e()}.
 */
public record PacketPlayOutEntityMetadata(int b, List<DataWatcher.c<?>> e) implements Packet<Object> {
}
