// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.PacketDataSerializer), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * The server's packet buffer (Spigot name PacketDataSerializer;
 * Mojang FriendlyByteBuf) over a Netty buffer: {@code q} writes an int, and the packet codecs read
 * one back.
 */
public class PacketDataSerializer {
    private final ByteBuf source;

    public PacketDataSerializer(ByteBuf source) {
        this.source = source;
    }

    public PacketDataSerializer q(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }
}
