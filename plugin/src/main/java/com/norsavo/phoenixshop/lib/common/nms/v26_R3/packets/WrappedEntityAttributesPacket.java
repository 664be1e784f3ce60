/*
 * Builds an attribute update packet for a fake living entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;

public class WrappedEntityAttributesPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        // Only the attributes the entity's attribute map marks as syncable are sent, under the
        // entity's id.
        this.packet = new ClientboundUpdateAttributesPacket(entity.getId(), entity.getNmsEntity().getAttributes().getSyncableAttributes());
    }
}
