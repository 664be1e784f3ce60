/*
 * Wraps an entity metadata packet built from the entity's data watcher and keyed by the entity's
 * id.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEntityImpl;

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
        // packAll selects c() over b() on the data watcher; a null result becomes an empty list,
        // so the packet constructor always receives a list.
        List<DataWatcher.c<?>> metadata = packAll ? entity.getDataWatcher().c() : entity.getDataWatcher().b();
        this.packet = new PacketPlayOutEntityMetadata(entity.getId(), metadata == null ? Collections.emptyList() : metadata);
    }

}
