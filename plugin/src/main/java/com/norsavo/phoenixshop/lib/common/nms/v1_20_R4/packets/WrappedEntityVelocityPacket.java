/*
 * Holds a velocity packet built from a fake entity's NMS entity and delivered through
 * WrappedPacket.sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;

/**
 * Fake entity velocity packet.
 *
 */
public class WrappedEntityVelocityPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        // Built once here; every viewer is sent this same instance.
        this.packet = new PacketPlayOutEntityVelocity(entity.getNmsEntity());
    }
}
