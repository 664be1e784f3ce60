package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;

/**
 * A NMS implementation of a packet that teleports a rendered Fake Entity
 */
@Getter
public class WrappedEntityTeleportPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        // Captures the entity's position and rotation when the packet is built; moving it later
        // needs a new packet.
        this.packet = ClientboundEntityPositionSyncPacket.of(entity.getNmsEntity());
    }

}
