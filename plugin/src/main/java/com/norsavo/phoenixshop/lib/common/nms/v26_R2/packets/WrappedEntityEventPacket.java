/*
 * Wraps an entity event packet that carries the given event byte for the fake entity's NMS entity.
 * The byte is passed to the packet unchanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

public class WrappedEntityEventPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte event) {
        this.packet = new ClientboundEntityEventPacket(entity.getNmsEntity(), event);
    }

}
