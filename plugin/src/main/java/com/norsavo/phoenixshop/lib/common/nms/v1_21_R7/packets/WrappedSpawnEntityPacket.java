/*
 * Builds a spawn packet for a fake entity by reading ten values off its NMS handle at
 * construction, with the ninth constructor argument fixed as the literal 0.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

public class WrappedSpawnEntityPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nmsEntity = entity.getNmsEntity();
        // Argument order must match the PacketPlayOutSpawnEntity constructor exactly; every value
        // is read once here, so the packet shows the entity only as it was at this moment.
        this.packet = new PacketPlayOutSpawnEntity(nmsEntity.ar(), nmsEntity.cK(), nmsEntity.dC(),
                nmsEntity.dE(), nmsEntity.dI(), nmsEntity.dR(), nmsEntity.dP(),
                nmsEntity.ap(), 0, nmsEntity.dA(), nmsEntity.cE()
        );
    }

}
