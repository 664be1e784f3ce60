/*
 * Builds a position sync packet for a fake entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;

public class WrappedEntityTeleportPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        // Position and rotation come from the entity as it stands when the packet is built.
        this.packet = ClientboundEntityPositionSyncPacket.of(entity.getNmsEntity());
    }
}
