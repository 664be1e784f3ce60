/*
 * Wraps a metadata packet for a fake entity, holding either the c() list or the b() list of its
 * DataWatcher, depending on packAll.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

public class WrappedEntityMetadataPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl fakeEntity, boolean packAll) {
        List<DataWatcher.c<?>> values = packAll ? fakeEntity.getDataWatcher().c() : fakeEntity.getDataWatcher().b();

        // A null list from either call is replaced with an empty list, so a packet is still built
        // with no values.
        this.packet = new PacketPlayOutEntityMetadata(fakeEntity.getId(), values == null ? Collections.emptyList() : values);
    }
}
