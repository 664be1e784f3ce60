/*
 * Builds a leash-link packet for a fake entity by writing both entity ids into a buffer and
 * decoding that buffer with the packet's own stream codec.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;

public class WrappedEntityLinkPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        // Eight bytes hold the two 4-byte ints in the order the codec reads them: the leashed
        // entity, then the holder.
        FriendlyByteBuf packetDataSerializer = new FriendlyByteBuf(Unpooled.buffer(8));
        packetDataSerializer.writeInt(entity.getId());
        packetDataSerializer.writeInt(holderEntityId);
        this.packet = ClientboundSetEntityLinkPacket.STREAM_CODEC.decode(packetDataSerializer);
    }

}
