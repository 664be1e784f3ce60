/*
 * Builds an entity data packet for a fake entity, carrying either its full non-default state or
 * only its changed values.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;

public class WrappedEntityMetadataPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean packAll) {
        List<SynchedEntityData.DataValue<?>> dataValues;

        if (packAll) {
            // Every value that differs from its default, for a viewer that has no state yet.
            dataValues = entity.getDataWatcher().getNonDefaultValues();
        } else {
            // Only values changed since the last pack.
            dataValues = entity.getDataWatcher().packDirty();
        }

        // Either call may give null; it becomes an empty list so the packet is still built.
        this.packet = new ClientboundSetEntityDataPacket(entity.getId(), dataValues == null ? Collections.emptyList() : dataValues);
    }
}
