/*
 * Holds a mount packet built from a fake entity's NMS entity in the constructor and sent through
 * the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEntityImpl;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutMount;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WrappedEntitySetPassengersPacket extends WrappedPacket {

    /**
     * Lombok generates getPacket() from this field, which meets WrappedPacket's abstract method.
     */
    @Getter
    Packet<?> packet;

    public WrappedEntitySetPassengersPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutMount(entity.getNmsEntity());
    }

}
