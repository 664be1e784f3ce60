/*
 * Holds a metadata packet for a fake entity, built once from its data watcher and sent through
 * WrappedPacket.sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

/**
 * Fake entity metadata packet.
 *
 */
public class WrappedEntityMetadataPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean packAll) {
        // Get all entries of entity data watchers or entries which have been modified
        List<DataWatcher.b<?>> values = packAll ?
                entity.getDataWatcher().c() : entity.getDataWatcher().b();
        // A null list becomes empty, so if the chosen c() or b() call returns null the packet
        // still builds, just with no entries.
        this.packet = new PacketPlayOutEntityMetadata(entity.getId(), values == null ? Collections.emptyList() : values);
    }
}
