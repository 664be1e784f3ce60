/*
 * Builds a motion packet for a fake entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;

public class WrappedEntityVelocityPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        // The velocity is read from the server-side entity when the packet is built.
        this.packet = new ClientboundSetEntityMotionPacket(entity.getNmsEntity());
    }
}
