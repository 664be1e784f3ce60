/*
 * Wraps a ClientboundEntityPositionSyncPacket made by the static method a() from the fake entity's
 * NMS entity, built once in the constructor and resent unchanged by each sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;

public class WrappedEntityTeleportPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        packet = (Packet<?>) ClientboundEntityPositionSyncPacket.a(entity.getNmsEntity());
    }

}
