/*
 * Builds the attach-entity packet by writing the attached entity id and the holder id into a
 * buffer, then decoding that buffer with the packet's codec.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

public class WrappedEntityLinkPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer(8));
        serializer.q(entity.getId()); // Entity id
        serializer.q(holderEntityId); // Holder entity id

        // The codec reads the ids back in the order they were written, so that order must be kept.
        packet = PacketPlayOutAttachEntity.a.decode(serializer);
    }
}
