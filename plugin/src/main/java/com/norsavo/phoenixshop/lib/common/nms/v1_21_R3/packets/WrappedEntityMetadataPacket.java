/*
 * Wraps a PacketPlayOutEntityMetadata built from a fake entity's id and a data watcher value list.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

public class WrappedEntityMetadataPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean packAll) {
        // packAll true reads the list from c(), false from b().
        List<DataWatcher.c<?>> values = packAll ? entity.getDataWatcher().c() : entity.getDataWatcher().b();
        // A null list becomes an empty one, so the packet still builds and carries no values.
        packet = (Packet<?>) new PacketPlayOutEntityMetadata(entity.getId(), values == null ? Collections.emptyList() : values);
    }

}
