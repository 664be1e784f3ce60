/*
 * Builds an entity-destroy packet that carries only the fake entity's id. Sending it removes that
 * entity on the receiving player's client, and the same prebuilt packet can be resent through
 * sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

public class WrappedEntityDestroyPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityDestroy(
                entity.getId()
        );
    }
}
