/*
 * Builds a PacketPlayOutUpdateAttributes for a fake living entity once, at construction, from its
 * id and the result of eY().c() on its NMS entity; sending goes through WrappedPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

public class WrappedEntityAttributesPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        packet = (Packet<?>) new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().eY().c());
    }

}
