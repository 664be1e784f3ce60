package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

public class WrappedEntityLinkPacket extends WrappedPacket {
    @Getter private final Packet<?> packet;

    /**
     * This class is a wrapper for the PacketPlayOutAttachEntity class.
     *
     * @param entity the entity that will be linked to the holder
     * @param holderEntityId the id of the holder entity
     */
    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        // The buffer holds two ints in write order, attached entity then holder, which is the
        // layout the packet codec reads back.
        PacketDataSerializer buffer = new PacketDataSerializer(Unpooled.buffer(8));
        buffer.q(entity.getId());
        buffer.q(holderEntityId);
        // The packet is built by decoding a hand-written buffer rather than through a constructor.
        packet = PacketPlayOutAttachEntity.a.decode(buffer);
    }
}
