/*
 * Wraps a spawn packet for a fake entity, with every field read from its NMS handle when the
 * wrapper is built.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

@Getter
public class WrappedSpawnEntityPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nmsEntity = entity.getNmsEntity();
        // Ten getters fill the arguments in the order the constructor expects; the ninth argument
        // is fixed at 0 rather than read from the entity.
        this.packet = new PacketPlayOutSpawnEntity(nmsEntity.ao(), nmsEntity.cG(), nmsEntity.dA(), nmsEntity.dC(), nmsEntity.dG(), nmsEntity.dN(), nmsEntity.dL(), nmsEntity.an(), 0, nmsEntity.dy(), nmsEntity.cA());
    }
}
