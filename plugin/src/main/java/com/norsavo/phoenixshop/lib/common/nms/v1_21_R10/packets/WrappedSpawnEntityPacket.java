/*
 * Wraps a spawn packet for a fake entity, built in the constructor from values read off its
 * server-side handle and sent through the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.Entity;

public class WrappedSpawnEntityPacket extends WrappedPacket {
	
	@Getter
	private final Packet<?> packet;
	
	public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
		Entity nmsEntity = entity.getNmsEntity();
		
		// Every argument except the literal 0 is read from the handle when the wrapper is built,
		// in the fixed order the packet constructor takes them.
		this.packet = new PacketPlayOutSpawnEntity(
				nmsEntity.az(), nmsEntity.cT(),
				nmsEntity.dK(), nmsEntity.dM(), nmsEntity.dQ(),
				nmsEntity.dZ(), nmsEntity.dX(),
				nmsEntity.ax(), 0, nmsEntity.dI(), nmsEntity.cN());
	}
}
