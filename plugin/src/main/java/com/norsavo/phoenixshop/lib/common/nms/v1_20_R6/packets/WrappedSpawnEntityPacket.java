/*
 * Builds a spawn packet from the fake entity's NMS entity at construction time, ready to be sent
 * to players through sendPacket from WrappedPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

public class WrappedSpawnEntityPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(final FakeEntityImpl entity) {
        this.packet = new PacketPlayOutSpawnEntity(entity.getNmsEntity());
    }
}
