/*
 * Builds an entity event packet for a fake entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

public class WrappedEntityEventPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte event) {
        // The event byte is passed through unchanged from the caller.
        this.packet = new ClientboundEntityEventPacket(entity.getNmsEntity(), event);
    }
}
