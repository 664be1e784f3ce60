/*
 * Holds a metadata packet for a fake entity. The packet carries one of the two entry lists its
 * data watcher can produce, with the force flag choosing between them.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WrappedEntityMetadataPacket extends WrappedPacket {

    @Getter
    Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean force) {
        List<DataWatcher.c<?>> data = force ? entity.getDataWatcher().c() : entity.getDataWatcher().b();
        // A null list from the watcher is replaced with an empty one, so the packet is still built
        // and carries no entries instead of failing.
        this.packet = new PacketPlayOutEntityMetadata(entity.getId(), data != null ? data : Collections.emptyList());
    }

}
