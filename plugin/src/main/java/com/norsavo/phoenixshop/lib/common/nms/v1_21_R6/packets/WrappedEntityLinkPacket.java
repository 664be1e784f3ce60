/*
 * Builds an entity-attach packet by writing the entity id and then the holder id into a buffer and
 * decoding it through PacketPlayOutAttachEntity.a.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

@Getter
public class WrappedEntityLinkPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        // Capacity 8 fits two 4-byte ints; the write order must match the order the decoder reads.
        PacketDataSerializer buffer = new PacketDataSerializer(Unpooled.buffer(8));
        buffer.q(entity.getId());
        buffer.q(holderEntityId);

        this.packet = PacketPlayOutAttachEntity.a.decode(buffer);
    }

}
