/*
 * Wraps the packet returned by ClientboundEntityPositionSyncPacket's static factory for the fake
 * entity's NMS handle; it is produced once and resent unchanged by every sendPacket call.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;

public class WrappedEntityTeleportPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        this.packet = ClientboundEntityPositionSyncPacket.a(entity.getNmsEntity());
    }

}
