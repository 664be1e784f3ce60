/*
 * Wraps a PacketPlayOutSpawnEntity built from the fake entity's NMS entity at construction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

public class WrappedSpawnEntityPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nmsEntity = entity.getNmsEntity();
        // Argument order must match the constructor's parameter order exactly; the ninth, a
        // literal 0, is the only value not read from the entity.
        packet = (Packet<?>) new PacketPlayOutSpawnEntity(nmsEntity.ar(), nmsEntity.cG(), nmsEntity.dB(), nmsEntity.dD(), nmsEntity.dH(), nmsEntity.dO(), nmsEntity.dM(), nmsEntity.aq(), 0, nmsEntity.dz(), nmsEntity.cA());
    }

}
