/*
 * Wraps an entity status packet carrying the caller's one-byte event id for the fake entity's NMS
 * handle; this class gives no meaning to the id and passes it on unchecked.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

public class WrappedEntityEventPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte eventId) {
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), eventId);
    }

}
