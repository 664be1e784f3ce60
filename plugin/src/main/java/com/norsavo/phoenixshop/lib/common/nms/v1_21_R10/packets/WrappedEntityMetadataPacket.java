/*
 * Wraps a metadata packet for a fake entity, keyed by its id and filled from its data watcher at
 * construction, then sent through the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;

public class WrappedEntityMetadataPacket extends WrappedPacket {

	@Getter
	private final Packet<?> packet;
	
	public WrappedEntityMetadataPacket(FakeEntityImpl entity, boolean includeNonDirty) {
		// Either every non-default value or only the dirty ones
		List<DataWatcher.c<?>> data = includeNonDirty ? entity.getDataWatcher().c() : entity.getDataWatcher().b();
		
		// A null list from the watcher is replaced by an empty one, so the packet is always built
		// with a list.
		this.packet = new PacketPlayOutEntityMetadata(entity.getId(), data != null ? data : Collections.emptyList());
	}
	
}
