/*
 * Base class for the packet wrappers. Subclasses supply getPacket, and sendPacket casts the Bukkit
 * player to CraftPlayer and hands the packet to b on the handle's c field.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.v1_21_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {

    public abstract Packet<?> getPacket();

    @Override
    public void sendPacket(Player player) {
        // The cast throws ClassCastException for any Player that is not a CraftPlayer.
        CraftPlayer craftPlayer = (CraftPlayer) player;
        craftPlayer.getHandle().c.b(getPacket());
    }
}
