/*
 * Builds a set-entity-data packet from a fake entity's data watcher. With packAll it carries every
 * value that differs from its default; without it, only the values packDirty reports as changed.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;

/**
 * A NMS implementation of a packet that updates the metadata of a rendered Fake Entity
 */
@Getter
public class WrappedEntityMetadataPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean packAll) {
        List<SynchedEntityData.DataValue<?>> values = packAll ? entity.getDataWatcher().getNonDefaultValues() : entity.getDataWatcher().packDirty();

        // packDirty can return null when nothing changed, so null is replaced by an empty list.
        // The packet then always has a list.
        this.packet = new ClientboundSetEntityDataPacket(entity.getId(), values == null ? Collections.emptyList() : values);
    }

}
