/*
 * Builds a PacketPlayOutEntityMetadata for a fake entity from a list read off its DataWatcher,
 * with the ignoreDefaults flag choosing which list is read.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

@Getter
public class WrappedEntityMetadataPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean ignoreDefaults) {
        // When ignoreDefaults is true the list comes from c(), otherwise from b(). A null list is
        // swapped for an empty one, so the packet is always built with a list.
        List<DataWatcher.c<?>> data = ignoreDefaults ? entity.getDataWatcher().c() : entity.getDataWatcher().b();
        this.packet = new PacketPlayOutEntityMetadata(entity.getId(), data == null ? Collections.emptyList() : data);
    }
}
