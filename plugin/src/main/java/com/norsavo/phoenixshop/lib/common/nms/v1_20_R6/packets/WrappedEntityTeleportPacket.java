/*
 * Builds a teleport packet from the fake entity's NMS entity when constructed; moving the entity
 * afterwards does not update this already-built packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;

public class WrappedEntityTeleportPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityTeleportPacket(final FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityTeleport(entity.getNmsEntity());
    }
}
