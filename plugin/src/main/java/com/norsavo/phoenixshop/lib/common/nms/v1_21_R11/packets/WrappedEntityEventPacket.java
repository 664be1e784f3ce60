/*
 * Builds an entity status packet from a fake entity and an event byte chosen by the caller.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

public class WrappedEntityEventPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    /**
     * The NMS entity itself is passed, not the wrapper id, and eventId is passed on unchanged.
     */
    public WrappedEntityEventPacket(FakeEntityImpl entity, byte eventId) {
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), eventId);
    }
}
