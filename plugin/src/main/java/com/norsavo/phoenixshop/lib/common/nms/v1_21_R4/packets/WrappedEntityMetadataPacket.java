/*
 * Builds a metadata packet for a fake entity at construction, from the values held by its data
 * watcher. It keeps the packet so sendPacket can deliver that snapshot to players.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

public class WrappedEntityMetadataPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean force) {
        // force: all values; otherwise only the dirty ones
        List<DataWatcher.c<?>> values = force
                ? entity.getDataWatcher().c()
                : entity.getDataWatcher().b();
        // A null list from the data watcher is replaced by an empty list, so the packet is still
        // built and sent with zero entries instead of failing.
        this.packet = new PacketPlayOutEntityMetadata(
                entity.getId(),
                values == null ? Collections.emptyList() : values
        );
    }
}
