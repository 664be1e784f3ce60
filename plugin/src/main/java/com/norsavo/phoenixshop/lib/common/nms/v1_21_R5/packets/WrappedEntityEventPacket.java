/*
 * Wraps an entity-status packet that pairs the fake entity's NMS handle with the caller's event
 * byte, created once in the constructor and returned unchanged by getPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

@Getter
public class WrappedEntityEventPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte eventId) {
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), eventId);
    }
}
