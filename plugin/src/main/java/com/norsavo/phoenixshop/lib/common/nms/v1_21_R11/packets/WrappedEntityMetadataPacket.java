/*
 * Builds a metadata packet for a fake entity from one of two DataWatcher lists.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

public class WrappedEntityMetadataPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean all) {
        // When all is true, c() supplies the list; when it is false, b() does.
        List<DataWatcher.c<?>> dataValues = all ? entity.getDataWatcher().c() : entity.getDataWatcher().b();
        // A null list is replaced by an empty one, so the packet constructor never receives null.
        this.packet = new PacketPlayOutEntityMetadata(entity.getId(), dataValues == null ? Collections.emptyList() : dataValues);
    }
}
