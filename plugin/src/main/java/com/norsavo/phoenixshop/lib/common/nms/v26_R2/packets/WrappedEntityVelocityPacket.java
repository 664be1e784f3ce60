/*
 * Wraps a set-motion packet that captures the fake entity's current velocity when the wrapper is
 * built, ready to send to a player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;

public class WrappedEntityVelocityPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        this.packet = new ClientboundSetEntityMotionPacket(entity.getNmsEntity());
    }

}
