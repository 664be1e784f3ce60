/*
 * Builds an attach-entity packet without calling its constructor: the entity id and then the
 * holder id go to a fresh buffer, and the packet's decoder reads them back in that order.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

public class WrappedEntityLinkPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        PacketDataSerializer buffer = new PacketDataSerializer(Unpooled.buffer(8));
        buffer.q(entity.getId());
        buffer.q(holderEntityId);
        packet = PacketPlayOutAttachEntity.a.decode(buffer);
    }
}
