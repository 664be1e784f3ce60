/*
 * Wraps a velocity packet built from the fake entity's NMS handle in the constructor; each
 * sendPacket call resends that same packet, so new motion needs a new wrapper.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;

public class WrappedEntityVelocityPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityVelocity(entity.getNmsEntity());
    }

}
