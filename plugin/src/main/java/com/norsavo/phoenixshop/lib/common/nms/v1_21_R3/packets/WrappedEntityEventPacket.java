/*
 * Wraps a PacketPlayOutEntityStatus carrying the caller's event byte for the fake entity's NMS
 * entity; the packet is built once in the constructor and reused on each send.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

public class WrappedEntityEventPacket extends WrappedPacket {

        @Getter
        private final Packet<?> packet;

        public WrappedEntityEventPacket(FakeEntityImpl entity, byte event) {
            packet = (Packet<?>) new PacketPlayOutEntityStatus(entity.getNmsEntity(), event);
        }
}
