// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutTileEntityData), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.protocol.Packet;

/**
 * The server's packet that sends the data of a block entity (Spigot name
 * PacketPlayOutTileEntityData; Mojang ClientboundBlockEntityDataPacket).
 */
public record PacketPlayOutTileEntityData(BlockPosition position, String data) implements Packet<Object> {
}
