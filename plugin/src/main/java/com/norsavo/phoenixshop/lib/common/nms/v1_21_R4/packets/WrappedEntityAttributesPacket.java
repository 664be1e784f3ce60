/*
 * Builds an update-attributes packet for a fake living entity once, at construction, from its id
 * and from the result of eY().c() on its NMS handle. It keeps the packet so the inherited
 * sendPacket can deliver it to any number of players.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

public class WrappedEntityAttributesPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        this.packet = new PacketPlayOutUpdateAttributes(
                entity.getId(),
                entity.getNmsEntity().eY().c()
        );
    }
}
