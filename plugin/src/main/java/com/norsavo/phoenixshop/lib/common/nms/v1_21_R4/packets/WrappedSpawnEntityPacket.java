/*
 * Builds a spawn packet for a fake entity at construction, reading every field from its NMS handle
 * at that moment. Later changes to the entity are not reflected until a new wrapper is built.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

public class WrappedSpawnEntityPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nmsEntity = entity.getNmsEntity();

        // Of the eleven arguments, ten are read from the handle. The literal 0 is passed for every
        // entity, whatever its state.
        this.packet = new PacketPlayOutSpawnEntity(
                nmsEntity.ar(),
                nmsEntity.cG(),
                nmsEntity.dA(),
                nmsEntity.dC(),
                nmsEntity.dG(),
                nmsEntity.dN(),
                nmsEntity.dL(),
                nmsEntity.aq(),
                0,
                nmsEntity.dy(),
                nmsEntity.cA()
        );
    }
}
