/*
 * Wraps a set-passengers packet built from the fake entity's NMS entity. It reflects the
 * passengers that entity has at the moment the wrapper is constructed.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

public class WrappedEntitySetPassengersPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntitySetPassengersPacket(FakeEntityImpl entity) {
        this.packet = new ClientboundSetPassengersPacket(entity.getNmsEntity());
    }

}
