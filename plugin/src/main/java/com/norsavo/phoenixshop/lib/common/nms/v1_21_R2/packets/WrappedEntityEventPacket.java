/*
 * Wraps an entity status packet for the entity's server-side object, carrying the status byte the
 * caller passes in. The packet is created once in the constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

@Getter
public class WrappedEntityEventPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte status) {
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), status);
    }

}
