/*
 * Holds a position-sync packet for a fake entity. The packet comes from the packet class's static
 * factory a(), called on the NMS entity, not from a constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEntityImpl;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WrappedEntityTeleportPacket extends WrappedPacket {

    /**
     * Read through the Lombok getter when sendPacket runs.
     */
    @Getter
    Packet<?> packet;

    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        this.packet = ClientboundEntityPositionSyncPacket.a(entity.getNmsEntity());
    }

}
