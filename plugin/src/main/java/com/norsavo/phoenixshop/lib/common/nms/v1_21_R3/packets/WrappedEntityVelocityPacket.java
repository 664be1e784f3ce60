/*
 * Wraps a PacketPlayOutEntityVelocity that the constructor builds from the fake entity's NMS
 * entity; the stored packet is exposed through the Lombok getter that WrappedPacket.sendPacket
 * calls.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;

public class WrappedEntityVelocityPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        packet = (Packet<?>) new PacketPlayOutEntityVelocity(entity.getNmsEntity());
    }

}
