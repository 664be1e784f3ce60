/*
 * Builds the server packet that links an entity to a holder entity id. It writes both ids into a
 * buffer and decodes that buffer through the packet's own codec, rather than calling a
 * constructor. FakeEntityImpl uses a holder id of 0 to detach.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

@Getter
public class WrappedEntityLinkPacket extends WrappedPacket {
    private final Packet<?> packet;
    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        PacketDataSerializer buffer = new PacketDataSerializer(Unpooled.buffer(8));
        // The entity id goes in before the holder id; swapping these lines would swap which id the
        // decoded packet reads in each position.
        buffer.p(entity.getId());
        buffer.p(holderEntityId);
        this.packet = PacketPlayOutAttachEntity.a.decode(buffer);
    }
}
