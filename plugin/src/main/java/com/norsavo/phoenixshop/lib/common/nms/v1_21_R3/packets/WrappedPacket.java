/*
 * Base for packet wrappers: subclasses supply a built NMS packet and inherit sending to one
 * player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {

    public abstract Packet<?> getPacket();

    @Override
    public void sendPacket(Player player) {
        // Throws ClassCastException if the Player is not a CraftPlayer.
        CraftPlayer craftPlayer = (CraftPlayer) player;
        craftPlayer.getHandle().f.b(getPacket());
    }
}
