/*
 * Builds a packet telling clients to remove one fake entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;

public class WrappedEntityDestroyPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
        // The packet lists just this entity's id.
        this.packet = new ClientboundRemoveEntitiesPacket(entity.getId());
    }
}
