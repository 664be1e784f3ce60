package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

/**
 * A NMS implementation of a packet that sets the passengers of a rendered Fake Entity
 */
@Getter
public class WrappedEntitySetPassengersPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntitySetPassengersPacket(FakeEntityImpl entity) {
        // Reads the entity's current passenger list when the packet is built, so later changes
        // need a new packet.
        this.packet = new ClientboundSetPassengersPacket(entity.getNmsEntity());
    }

}
