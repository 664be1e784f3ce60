/*
 * Builds a PacketPlayOutAttachEntity by writing two ids into a buffer and decoding the packet from
 * it through the packet class's static member a, instead of calling a constructor. The packet is
 * built once in the constructor and exposed through the Lombok getter.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

public class WrappedEntityLinkPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        // Eight bytes is only the starting capacity, and Netty grows the buffer if the writes need
        // more.
        PacketDataSerializer buffer = new PacketDataSerializer(Unpooled.buffer(8));
        // The write order must match what the decoder reads: the wrapped entity's id first, then
        // the holder id.
        buffer.q(entity.getId());
        buffer.q(holderEntityId);
        packet = PacketPlayOutAttachEntity.a.decode(buffer);
    }
}
