/*
 * Serves as the base for the packet wrappers: each subclass supplies getPacket, and sendPacket
 * hands that packet to the given player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {
    public abstract Packet<?> getPacket();

    /**
     * The player must be a CraftPlayer, or the cast throws ClassCastException.
     */
    @Override
    public void sendPacket(Player player) {
        ((CraftPlayer) player).getHandle().c.b(getPacket());
    }
}
