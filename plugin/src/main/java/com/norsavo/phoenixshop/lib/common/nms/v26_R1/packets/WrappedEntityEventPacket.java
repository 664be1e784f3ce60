package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

/**
 * A NMS implementation of a packet that causes an event on a Fake Entity
 */
@Getter
public class WrappedEntityEventPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte status) {
        // The status byte is sent as given; its meaning depends on the client's entity event
        // table.
        this.packet = new ClientboundEntityEventPacket(entity.getNmsEntity(), status);
    }

}
