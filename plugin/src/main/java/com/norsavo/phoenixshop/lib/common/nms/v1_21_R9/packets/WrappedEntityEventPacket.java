/*
 * Holds an entity status packet that pairs a fake entity's NMS entity with an event byte chosen by
 * the caller. The byte is passed through unchecked, so its meaning is up to the caller.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEntityImpl;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WrappedEntityEventPacket extends WrappedPacket {

    @Getter
    Packet<?> packet;

    public WrappedEntityEventPacket(FakeEntityImpl entity, byte eventId) {
        this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), eventId);
    }

}
