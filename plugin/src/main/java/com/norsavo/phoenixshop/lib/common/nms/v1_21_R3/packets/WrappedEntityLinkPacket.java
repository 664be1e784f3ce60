/*
 * Builds an attach-entity packet by writing the fake entity's id and then the holder id into a
 * buffer with initial capacity 8, then decoding it through PacketPlayOutAttachEntity.a.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

@Getter
public class WrappedEntityLinkPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer(8));
        // The two writes must stay in the order the decoder reads the ids.
        serializer.q(entity.getId());
        serializer.q(holderEntityId);
        this.packet = PacketPlayOutAttachEntity.a.decode(serializer);
    }
}
