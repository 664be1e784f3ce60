/*
 * Builds a metadata packet for the fake entity's id from its data watcher at construction time.
 * The force flag selects c() over b() as the value source, and a null result becomes an empty
 * list, so a packet is always produced.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

public class WrappedEntityMetadataPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(final FakeEntityImpl entity, final boolean force) {
        List<DataWatcher.c<?>> values = force ?
                entity.getDataWatcher().c() : entity.getDataWatcher().b();
        // Without the null check the packet constructor would receive null instead of an empty
        // list.
        this.packet = new PacketPlayOutEntityMetadata(entity.getId(), values == null ? Collections.emptyList() : values);
    }
}
