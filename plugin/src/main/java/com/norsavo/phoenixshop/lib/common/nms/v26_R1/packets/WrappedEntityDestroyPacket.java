/*
 * Builds a remove-entities packet naming one fake entity by its id, ready to send through
 * WrappedPacket.sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;

/**
 * A NMS implementation of a packet that destroys rendered Fake Entities
 */
@Getter
public class WrappedEntityDestroyPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
        this.packet = new ClientboundRemoveEntitiesPacket(entity.getId());
    }

}
