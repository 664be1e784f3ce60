/*
 * Wraps a velocity packet built from a fake entity's server-side entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;

public class WrappedEntityVelocityPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    /**
     * The packet is made once here, and getPacket returns that same object on each send.
     */
    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityVelocity(entity.getNmsEntity());
    }
}
