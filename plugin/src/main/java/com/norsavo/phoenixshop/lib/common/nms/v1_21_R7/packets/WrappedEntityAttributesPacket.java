/*
 * Wraps an attribute update packet for one fake living entity, built once in the constructor from
 * the entity's id and values read off its NMS handle, then resent unchanged by each sendPacket
 * call.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

public class WrappedEntityAttributesPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        this.packet = new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().fg().c());
    }

}
