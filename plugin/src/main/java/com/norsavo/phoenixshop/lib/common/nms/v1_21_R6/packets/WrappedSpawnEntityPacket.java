/*
 * Builds a PacketPlayOutSpawnEntity for a fake entity, filling its constructor with ten accessor
 * results read from the NMS entity when the wrapper is created plus a fixed 0; as with the other
 * wrappers, that one packet is then reused by every sendPacket call.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

@Getter
public class WrappedSpawnEntityPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nmsEntity = entity.getNmsEntity();
        this.packet = new PacketPlayOutSpawnEntity(
                nmsEntity.ar(),
                nmsEntity.cK(),
                nmsEntity.dC(),
                nmsEntity.dE(),
                nmsEntity.dI(),
                nmsEntity.dR(),
                nmsEntity.dP(),
                nmsEntity.ap(),
                0, // Additional data as integer, always 0 here
                nmsEntity.dA(),
                nmsEntity.cE()
        );
    }
}
