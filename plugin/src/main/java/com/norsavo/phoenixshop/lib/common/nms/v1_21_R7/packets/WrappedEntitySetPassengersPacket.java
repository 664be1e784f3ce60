/*
 * Wraps a mount packet built from the fake entity's NMS handle in the constructor; the field is
 * final, so a changed passenger set needs a new wrapper instance.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutMount;

public class WrappedEntitySetPassengersPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntitySetPassengersPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutMount(entity.getNmsEntity());
    }

}
