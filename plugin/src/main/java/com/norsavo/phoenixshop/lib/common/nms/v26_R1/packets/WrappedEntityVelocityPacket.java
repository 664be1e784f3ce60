package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;

/**
 * A NMS implementation of a packet that moves a rendered Fake Entity
 */
@Getter
public class WrappedEntityVelocityPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        // Captures the entity's current motion when the packet is built, not at send time.
        this.packet = new ClientboundSetEntityMotionPacket(entity.getNmsEntity());
    }

}
