/*
 * Wraps a destroy-entity packet that names only the given entity's id. The packet is built in the
 * constructor, and every sendPacket call sends that same packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

@Getter
public class WrappedEntityDestroyPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityDestroy(entity.getId());
    }
}
