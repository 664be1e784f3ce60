/*
 * Wraps a PacketPlayOutEntityDestroy naming exactly one entity id, taken from the given fake
 * entity when constructed; later id changes do not affect the stored packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

public class WrappedEntityDestroyPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
        packet = (Packet<?>) new PacketPlayOutEntityDestroy(new int[]{entity.getId()});
    }

}
