package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEntityImpl;

import io.netty.buffer.Unpooled;

import lombok.Getter;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;

/**
 * A wrapper for ClientboundSetEntityLinkPacket
 */
public class WrappedEntityLinkPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    /**
     * Creates a new entity link packet for the specified entities.
     *
     * @param entity        the entity
     * @param holderEntityId The entity holding the leash
     */
    public WrappedEntityLinkPacket(FakeEntityImpl entity, int holderEntityId) {
        // The packet is built by decoding a hand-written buffer, so the two ints must be written
        // in the order the packet's decoder reads them: the attached entity id first, then the
        // holder id. Eight bytes fit both.
        PacketDataSerializer buffer = new PacketDataSerializer(Unpooled.buffer(8));
        buffer.p(entity.getId());
        buffer.p(holderEntityId);
        this.packet = PacketPlayOutAttachEntity.a.decode(buffer);
    }

}
