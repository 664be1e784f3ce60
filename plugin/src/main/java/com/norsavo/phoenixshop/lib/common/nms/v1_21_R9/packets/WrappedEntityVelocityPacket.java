/*
 * Holds a velocity packet built from a fake entity's NMS entity when the wrapper is constructed,
 * ready to be sent to any number of players.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEntityImpl;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WrappedEntityVelocityPacket extends WrappedPacket {

    /**
     * Made private and final by FieldDefaults.
     */
    @Getter
    Packet<?> packet;

    public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityVelocity(entity.getNmsEntity());
    }

}
