/*
 * Wraps an entity status packet that carries the caller's event byte for a fake entity's
 * server-side entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

public class WrappedEntityEventPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte event) {
        // The byte goes into the packet as given, with no range check here.
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), event);
    }
}
