/*
 * Holds a spawn packet for a fake entity. It is built from ten values read off the entity's NMS
 * entity plus one fixed zero, passed in the order the packet constructor declares.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEntityImpl;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WrappedSpawnEntityPacket extends WrappedPacket {

    @Getter
    Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nmsEntity = entity.getNmsEntity();
        // The arguments are positional, so keep this order when editing. Swapping two arguments of
        // the same type would still compile.
        this.packet = new PacketPlayOutSpawnEntity(
                nmsEntity.az(),
                nmsEntity.cT(),
                nmsEntity.dK(),
                nmsEntity.dM(),
                nmsEntity.dQ(),
                nmsEntity.dZ(),
                nmsEntity.dX(),
                nmsEntity.ax(),
                0,
                nmsEntity.dI(),
                nmsEntity.cN()
        );
    }

}
