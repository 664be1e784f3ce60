/*
 * Holds one attribute-update packet for a fake living entity, built once in the constructor and
 * sent to players through the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeLivingEntityImpl;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WrappedEntityAttributesPacket extends WrappedPacket {

    @Getter
    Packet<?> packet;

    public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
        // The id comes from the wrapper itself, and the second argument is the value of fp().c()
        // on its NMS entity.
        this.packet = new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().fp().c());
    }

}
