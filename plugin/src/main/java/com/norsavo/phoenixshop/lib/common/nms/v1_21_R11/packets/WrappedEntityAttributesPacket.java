/*
 * Builds an attribute-update packet for a fake living entity, once at construction, for sending
 * through WrappedPacket.sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

public class WrappedEntityAttributesPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        // Pairs the wrapper's getId() with getNmsEntity().fw().c(), both read when the wrapper is
        // constructed.
        this.packet = new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().fw().c());
    }
}
