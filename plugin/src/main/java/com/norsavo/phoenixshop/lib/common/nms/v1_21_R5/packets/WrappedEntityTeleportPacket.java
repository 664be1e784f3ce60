/*
 * Wraps a position-sync packet made by the static factory ClientboundEntityPositionSyncPacket.a
 * from the fake entity's NMS handle; it is created once, and getPacket returns that instance.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;

@Getter
public class WrappedEntityTeleportPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        this.packet = ClientboundEntityPositionSyncPacket.a(entity.getNmsEntity());
    }
}
