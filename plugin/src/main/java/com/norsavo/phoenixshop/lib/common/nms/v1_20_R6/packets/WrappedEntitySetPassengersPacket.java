/*
 * Builds a mount packet from the fake entity's NMS entity when constructed, so passenger changes
 * made afterwards need a new wrapper before sending.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutMount;

public class WrappedEntitySetPassengersPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntitySetPassengersPacket(final FakeEntityImpl entity) {
        this.packet = new PacketPlayOutMount(entity.getNmsEntity());
    }
}
