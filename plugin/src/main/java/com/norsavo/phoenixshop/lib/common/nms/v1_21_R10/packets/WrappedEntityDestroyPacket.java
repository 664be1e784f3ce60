/*
 * Wraps a destroy packet that names one fake entity by its id, built in the constructor and sent
 * to players through the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

public class WrappedEntityDestroyPacket extends WrappedPacket {

	@Getter
	private final Packet<?> packet;
	
	public WrappedEntityDestroyPacket(FakeEntityImpl entity) {
		this.packet = new PacketPlayOutEntityDestroy(entity.getId());
	}
	
}
