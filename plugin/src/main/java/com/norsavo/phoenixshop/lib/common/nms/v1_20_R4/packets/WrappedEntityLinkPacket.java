/*
 * Builds a ready entity-attach packet for a fake entity by writing two ints into a fresh buffer
 * and passing that buffer to PacketPlayOutAttachEntity's constructor. The packet is created once,
 * in the constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

public class WrappedEntityLinkPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl fakeEntity, int holderEntity) {
        // Initial capacity is 8; the Netty buffer grows if the writes need more.
        PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer(8));
        // Written in this order: the attached entity's id, then holderEntity.
        packetDataSerializer.p(fakeEntity.getId());
        packetDataSerializer.p(holderEntity);
        this.packet = new PacketPlayOutAttachEntity(packetDataSerializer);
    }
}
