/*
 * Builds an attach-entity packet that links a fake entity to a holder id by writing both ids into
 * a buffer and decoding it with the packet's own codec.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

public class WrappedEntityLinkPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;
    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
         // The entity id is written before the holder id, and the size 8 is only the buffer's
         // starting capacity.
         PacketDataSerializer buffer = new PacketDataSerializer(Unpooled.buffer(8));
         buffer.q(entity.getId());
         buffer.q(holderEntityId);

         packet = (Packet<?>) PacketPlayOutAttachEntity.a.decode(buffer);
    }
}
