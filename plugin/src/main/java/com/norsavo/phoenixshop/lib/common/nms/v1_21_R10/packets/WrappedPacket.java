/*
 * Base for the packet wrappers: each subclass supplies a prebuilt packet through getPacket, and
 * sendPacket casts the player to CraftPlayer and queues the packet on the handle's g.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {

	public abstract Packet<?> getPacket();
	
	@Override
	public void sendPacket(Player player) {
		((CraftPlayer) player).getHandle().g.b(this.getPacket());
	}
	
}
