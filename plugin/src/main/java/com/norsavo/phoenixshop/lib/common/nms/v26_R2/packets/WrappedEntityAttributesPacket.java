/*
 * Builds an update-attributes packet for a fake living entity. It carries the entity id and the
 * syncable attributes read from its NMS entity when the wrapper is constructed.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;

public class WrappedEntityAttributesPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        this.packet = new ClientboundUpdateAttributesPacket(entity.getId(), entity.getNmsEntity().getAttributes().getSyncableAttributes());
    }

}
