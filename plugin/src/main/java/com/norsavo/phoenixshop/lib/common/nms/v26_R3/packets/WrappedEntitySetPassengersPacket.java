/*
 * Builds a packet listing the passengers riding a fake entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

public class WrappedEntitySetPassengersPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntitySetPassengersPacket(FakeEntityImpl entity) {
        // Passengers are read from the server-side entity when the packet is built.
        this.packet = new ClientboundSetPassengersPacket(entity.getNmsEntity());
    }
}
