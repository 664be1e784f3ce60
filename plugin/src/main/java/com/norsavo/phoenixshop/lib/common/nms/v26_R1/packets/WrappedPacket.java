package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * A NMS implementation of a packet that can be sent to a player
 */
public abstract class WrappedPacket implements FakePacket {

    /**
     * Each subclass builds its packet once in the constructor, so sending it again repeats the
     * same snapshot.
     */
    public abstract Packet<?> getPacket();

    @Override
    public void sendPacket(Player player) {
       ((CraftPlayer) player).getHandle().connection.send(getPacket());
    }

}
