/*
 * Holds an attribute-update packet for a fake living entity, built once from its id and the NMS
 * entity's eR().b() result.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

/**
 * Fake entity attributes packet.
 *
 */
public class WrappedEntityAttributesPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        // Made only here, so every sendPacket call delivers this same packet.
        this.packet = new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().eR().b());
    }
}
