/*
 * Wraps a metadata packet keyed by the fake entity's id, taking its values from one of two
 * DataWatcher lists chosen by packAll at construction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

public class WrappedEntityMetadataPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean packAll) {
        List<DataWatcher.c<?>> values = packAll ? entity.getDataWatcher().c() : entity.getDataWatcher().b();
        // A null list from either DataWatcher call becomes an empty list, so the packet is still
        // built and simply carries no values.
        this.packet = new PacketPlayOutEntityMetadata(entity.getId(), values != null ? values : Collections.emptyList());
    }
}
