package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * This class provides a wrapper for NMS packets.
 *
 */
public abstract class WrappedPacket implements FakePacket {

    /**
     * Get packet.
     *
     * @return The packet
     */
    public abstract Packet<?> getPacket();

    /**
     * Sends through the player's connection handle with no online or null check, unlike the team
     * sender, so callers must pass a live CraftPlayer.
     */
    @Override
    public void sendPacket(Player player) {
        ((CraftPlayer) player).getHandle().c.b(getPacket());
    }
}
