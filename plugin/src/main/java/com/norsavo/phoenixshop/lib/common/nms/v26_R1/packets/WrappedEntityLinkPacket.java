/*
 * Builds a vanilla entity-link packet by writing the attached entity's id and the holder's id as
 * two ints into an 8-byte buffer, then decoding that buffer with the packet's own stream codec.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEntityImpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;

public class WrappedEntityLinkPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        ByteBuf byteBuf = Unpooled.buffer(8);
        FriendlyByteBuf buf = new FriendlyByteBuf(byteBuf);
        buf.writeInt(entity.getId());
        buf.writeInt(holderEntityId);
        this.packet = ClientboundSetEntityLinkPacket.STREAM_CODEC.decode(buf);
    }
}
