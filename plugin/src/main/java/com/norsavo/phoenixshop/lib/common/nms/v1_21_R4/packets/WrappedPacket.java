/*
 * Base for the packet wrappers: each subclass supplies a prebuilt NMS packet through getPacket.
 * sendPacket writes that packet through field f of the player's server handle.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {

    public abstract Packet<?> getPacket();

    /**
     * Callers must pass a CraftPlayer; any other Player implementation fails the cast with
     * ClassCastException.
     */
    @Override
    public void sendPacket(Player player) {
        ((CraftPlayer) player).getHandle().f.b(getPacket());
    }
}
