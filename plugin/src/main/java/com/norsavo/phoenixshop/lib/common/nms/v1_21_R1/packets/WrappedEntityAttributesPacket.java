/*
 * Builds an attribute update packet for a fake living entity once, at construction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

public class WrappedEntityAttributesPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl livingEntity) {
        // The packet uses the entity's id and the value of eS().c() on its server-side entity.
        this.packet = new PacketPlayOutUpdateAttributes(livingEntity.getId(), livingEntity.getNmsEntity().eS().c());
    }
}
