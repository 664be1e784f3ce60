/*
 * Wraps a PacketPlayOutMount built once, in the constructor, from the fake entity's NMS entity;
 * the final field returns that same packet object on every send.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutMount;

@Getter
public class WrappedEntitySetPassengersPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntitySetPassengersPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutMount(entity.getNmsEntity());
    }
}
