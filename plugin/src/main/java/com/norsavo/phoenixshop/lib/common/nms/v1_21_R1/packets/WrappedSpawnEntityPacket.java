/*
 * Wraps a spawn packet for a fake entity, filling the packet's arguments from its server-side
 * entity when constructed.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

public class WrappedSpawnEntityPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl fakeEntity) {
        Entity nmsEntity = fakeEntity.getNmsEntity();
        // The arguments follow the packet constructor's order, and the ninth is a fixed 0 instead
        // of a value read from the entity.
        this.packet = new PacketPlayOutSpawnEntity(nmsEntity.an(), nmsEntity.cz(), nmsEntity.dt(), nmsEntity.dv(), nmsEntity.dz(), nmsEntity.dG(), nmsEntity.dE(), nmsEntity.am(), 0, nmsEntity.dr(), nmsEntity.ct());
    }
}
