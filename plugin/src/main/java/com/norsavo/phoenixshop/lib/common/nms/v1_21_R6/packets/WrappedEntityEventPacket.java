/*
 * Wraps a PacketPlayOutEntityStatus built from the fake entity's NMS entity and a caller-chosen
 * event byte, passed through unchanged; sending goes through WrappedPacket.sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

@Getter
public class WrappedEntityEventPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte event) {
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), event);
    }
}
