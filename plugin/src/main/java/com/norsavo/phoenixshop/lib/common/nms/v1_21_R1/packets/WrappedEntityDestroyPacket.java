/*
 * Wraps a destroy packet for one fake entity, built once so that every sendPacket call sends the
 * same packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

public class WrappedEntityDestroyPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
        // The one-element id array names exactly this entity.
        this.packet = new PacketPlayOutEntityDestroy(new int[]{entity.getId()});
    }
}
