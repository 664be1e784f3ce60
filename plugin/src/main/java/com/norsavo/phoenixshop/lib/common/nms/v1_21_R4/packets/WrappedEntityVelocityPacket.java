/*
 * Builds an entity-velocity packet from the fake entity's NMS handle, so it carries that handle's
 * motion at construction time. sendPacket can then deliver this same packet to many players.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;

public class WrappedEntityVelocityPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityVelocity(entity.getNmsEntity());
    }
}
