/*
 * Wraps a position sync packet made by the static factory a from a fake entity's server-side
 * handle, built once and sent through the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;

public class WrappedEntityTeleportPacket extends WrappedPacket{
	
	@Getter
	private final Packet<?> packet;
	
	public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
		this.packet = ClientboundEntityPositionSyncPacket.a(entity.getNmsEntity());
	}
	
}
