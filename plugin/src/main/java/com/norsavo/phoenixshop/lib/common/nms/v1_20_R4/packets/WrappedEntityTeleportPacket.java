/*
 * Holds a teleport packet built from a fake entity's NMS entity, for moving it on viewers'
 * clients.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;

/**
 * Fake entity teleport packet.
 *
 */
public class WrappedEntityTeleportPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        // Built once here; every sendPacket call reuses this instance.
        this.packet = new PacketPlayOutEntityTeleport(entity.getNmsEntity());
    }
}
