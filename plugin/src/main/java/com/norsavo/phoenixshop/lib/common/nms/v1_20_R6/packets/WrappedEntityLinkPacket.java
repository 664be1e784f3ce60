/*
 * Builds an entity attach packet by writing the attached entity's id and the holder's id into a
 * fresh Netty buffer, then having PacketPlayOutAttachEntity decode a packet from those bytes
 * instead of constructing one from entity objects.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

@Getter
public class WrappedEntityLinkPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        // Starts with an 8-byte capacity; Unpooled buffers grow if more is written.
        PacketDataSerializer buffer = new PacketDataSerializer(Unpooled.buffer(8));
        // Entity id first, holder id second: the order of these writes must match the order in
        // which the decode below reads the values.
        buffer.p(entity.getId());
        buffer.p(holderEntityId);

        packet = PacketPlayOutAttachEntity.a.decode(buffer);
    }
}
