/*
 * Wraps a PacketPlayOutUpdateAttributes for a fake living entity, built once from its id and the
 * value reached through fg().c() on its NMS entity; Lombok's getter supplies the getPacket() that
 * WrappedPacket needs.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

@Getter
public class WrappedEntityAttributesPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        this.packet = new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().fg().c());
    }
}
