/*
 * Builds a velocity packet for a fake entity, once, at construction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;

public class WrappedEntityVelocityPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    /**
     * Takes the NMS entity alone; the wrapper id is not used.
     */
    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityVelocity(entity.getNmsEntity());
    }
}
