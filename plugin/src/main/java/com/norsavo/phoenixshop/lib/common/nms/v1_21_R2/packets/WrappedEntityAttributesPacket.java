/*
 * Wraps an update-attributes packet for a living entity. The packet is built once in the
 * constructor from the entity's id and the result of eS().c() on its server-side entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

@Getter
public class WrappedEntityAttributesPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        this.packet = new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().eS().c());
    }

}
