/*
 * Holds a destroy packet for a fake entity, identified only by its id and delivered through
 * WrappedPacket.sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

/**
 * Fake entity destroy packet.
 *
 */
public class WrappedEntityDestroyPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
        // Built once here; the same instance goes to every viewer.
        this.packet = new PacketPlayOutEntityDestroy(entity.getId());
    }
}
