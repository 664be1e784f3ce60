/*
 * Wraps a spawn-entity packet assembled in the constructor from the entity's server-side object.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

@Getter
public class WrappedSpawnEntityPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nmsEntity = entity.getNmsEntity();
        // Eleven arguments, all read from nmsEntity except the ninth, a fixed 0; their order
        // follows the packet constructor's parameters.
        this.packet = new PacketPlayOutSpawnEntity(nmsEntity.an(), nmsEntity.cz(), nmsEntity.dt(), nmsEntity.dv(), nmsEntity.dz(), nmsEntity.dG(), nmsEntity.dE(), nmsEntity.am(), 0, nmsEntity.dr(), nmsEntity.ct());
    }

}
