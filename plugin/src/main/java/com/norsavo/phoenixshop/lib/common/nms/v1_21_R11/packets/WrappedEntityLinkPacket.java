/*
 * Builds an entity attach packet for a fake entity. It writes the entity id and the holder id into
 * a buffer and decodes that through the packet's codec a, rather than calling a constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

@Getter
public class WrappedEntityLinkPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl fakeEntity, int holderEntityId) {
        // An initial capacity of 8; the Netty buffer grows if the writes need more room.
        PacketDataSerializer friendlyByteBuf = new PacketDataSerializer(Unpooled.buffer(8));
        // The writes must stay in this order, since the codec reads the fields back in sequence.
        friendlyByteBuf.q(fakeEntity.getId()); //source
        friendlyByteBuf.q(holderEntityId); //dest
        this.packet = PacketPlayOutAttachEntity.a.decode(friendlyByteBuf);
    }
}
