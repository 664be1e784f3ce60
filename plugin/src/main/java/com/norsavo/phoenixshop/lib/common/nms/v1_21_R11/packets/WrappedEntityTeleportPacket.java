/*
 * Builds a position-sync packet for a fake entity, once, at construction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;

public class WrappedEntityTeleportPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    /**
     * The static factory ClientboundEntityPositionSyncPacket.a is used instead of a constructor,
     * and it takes only the NMS entity.
     */
    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        this.packet = ClientboundEntityPositionSyncPacket.a(entity.getNmsEntity());
    }
}
