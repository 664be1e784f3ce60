/*
 * Builds an entity-status packet from the fake entity's NMS entity and the caller's byte id, which
 * is passed through unchecked; the packet is fixed once constructed.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

public class WrappedEntityEventPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityEventPacket(final FakeEntityImpl entity, final byte id) {
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), id);
    }
}
