/*
 * Builds a destroy packet for a single fake entity, once, at construction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

public class WrappedEntityDestroyPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    /**
     * Only getId() is read, so no other entity state goes into the packet.
     */
    public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityDestroy(entity.getId());
    }
}
