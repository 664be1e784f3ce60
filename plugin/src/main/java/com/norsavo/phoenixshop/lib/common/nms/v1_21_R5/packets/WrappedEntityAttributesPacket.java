/*
 * Wraps an attribute-update packet for a fake living entity, addressed by getId() and filled from
 * the NMS handle's fa().c() chain, built once in the constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

@Getter
public class WrappedEntityAttributesPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        this.packet = new PacketPlayOutUpdateAttributes(
                entity.getId(),
                entity.getNmsEntity().fa().c()
        );
    }
}
