// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutAttachEntity), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * The server's packet that leashes an entity to another (Spigot name PacketPlayOutAttachEntity;
 * Mojang ClientboundSetEntityLinkPacket). Its codec {@code a} reads the two entity ids from a
 * buffer.
 */
public record PacketPlayOutAttachEntity(int source, int destination) implements Packet<Object> {
    public static final StreamCodec<PacketDataSerializer, PacketPlayOutAttachEntity> a =
            buffer -> new PacketPlayOutAttachEntity(buffer.readInt(), buffer.readInt());
}
