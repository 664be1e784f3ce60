/*
 * Holds an entity-status packet that carries a one-byte event code for a fake entity to viewers.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

/**
 * Fake entity event packet.
 *
 */
public class WrappedEntityEventPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte event) {
        // The event byte is passed on unchecked; the caller picks its value.
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), event);
    }
}
