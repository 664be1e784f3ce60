/*
 * Wraps a metadata packet for a fake entity, taking its values from the entity's DataWatcher.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

@Getter
public class WrappedEntityMetadataPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean packAll) {
        // packAll set reads the watcher's c() list, otherwise b(); both are typed as the same list
        // of DataWatcher.c entries.
        List<DataWatcher.c<?>> values = packAll ? entity.getDataWatcher().c() : entity.getDataWatcher().b();

        // A null list is replaced by an empty one, so the packet is still built and sent with no
        // values.
        this.packet = new PacketPlayOutEntityMetadata(entity.getId(), values != null ? values : Collections.emptyList());
    }
}
