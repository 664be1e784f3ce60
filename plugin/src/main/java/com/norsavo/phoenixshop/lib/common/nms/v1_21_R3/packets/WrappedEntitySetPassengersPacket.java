/*
 * Wraps a PacketPlayOutMount built once, in the constructor, from the fake entity's NMS entity;
 * sendPacket in WrappedPacket delivers it to a single player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutMount;

public class WrappedEntitySetPassengersPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntitySetPassengersPacket(FakeEntityImpl entity) {
        packet = (Packet<?>) new PacketPlayOutMount(entity.getNmsEntity());
    }

}
