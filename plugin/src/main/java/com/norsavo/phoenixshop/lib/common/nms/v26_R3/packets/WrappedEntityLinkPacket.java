/*
 * Builds a client-bound entity link packet that ties a fake entity to a holder entity, by encoding
 * both ids into a buffer and decoding that buffer with the packet's own codec.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;

public class WrappedEntityLinkPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        // Eight bytes hold exactly two 4-byte ints.
        var byteBuf = Unpooled.buffer(8);
        var buffer = new FriendlyByteBuf(byteBuf);
        buffer.writeInt(entity.getId());
        buffer.writeInt(holderEntityId);
        // The codec reads the ints in write order, so the entity id must come before the holder
        // id.
        packet = ClientboundSetEntityLinkPacket.STREAM_CODEC.decode(buffer);
    }
}
