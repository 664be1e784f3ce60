/*
 * Builds a spawn packet for a fake entity from values read off its NMS entity, once, at
 * construction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

public class WrappedSpawnEntityPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nmsEntity = entity.getNmsEntity();
        // Every argument except one is read from nmsEntity when the wrapper is built; the ninth
        // argument is the literal 0.
        this.packet = new PacketPlayOutSpawnEntity(nmsEntity.aA(), nmsEntity.cY(), nmsEntity.dP(), nmsEntity.dR(),
                nmsEntity.dV(), nmsEntity.ee(),
                nmsEntity.ec(), nmsEntity.ay(),
                0, nmsEntity.dN(),
                nmsEntity.cS());
    }
}
