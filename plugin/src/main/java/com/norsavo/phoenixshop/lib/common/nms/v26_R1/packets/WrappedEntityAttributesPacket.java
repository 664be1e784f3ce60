package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;

/**
 * A NMS implementation of a packet that sets attributes for a rendered Fake Living Entity
 */
@Getter
public class WrappedEntityAttributesPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        // Sends only the attributes the entity marks as syncable, not every attribute it has.
        this.packet = new ClientboundUpdateAttributesPacket(entity.getId(), entity.getNmsEntity().getAttributes().getSyncableAttributes());
    }

}
