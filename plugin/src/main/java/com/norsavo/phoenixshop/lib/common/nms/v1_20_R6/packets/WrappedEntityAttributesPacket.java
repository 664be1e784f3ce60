/*
 * Builds an attribute-update packet once, at construction, from the fake living entity's id and
 * eW().b() of its NMS entity, so later attribute changes need a new wrapper.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

public class WrappedEntityAttributesPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(final FakeLivingEntityImpl entity) {
        this.packet = new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().eW().b());
    }
}
