/*
 * Wraps an entity data packet built from the fake entity's data watcher.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;

public class WrappedEntityMetadataPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean all) {
        // When all is true, every non-default value is sent; otherwise only values marked dirty
        // are packed. A null result becomes an empty list, so the packet is always built.
        List<SynchedEntityData.DataValue<?>> dataWatcherPacked = all ? entity.getDataWatcher().getNonDefaultValues() : entity.getDataWatcher().packDirty();
        this.packet = new ClientboundSetEntityDataPacket(entity.getId(), dataWatcherPacked == null ? Collections.emptyList() : dataWatcherPacked);
    }

}
