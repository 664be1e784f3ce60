package com.norsavo.phoenixshop.lib.common.nms.interfaces.packets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.bukkit.entity.Player;

public interface FakePacket {

    /**
     * Sends this packet to the specified player.
     *
     * @param player the player to send the packet to
     */
    void sendPacket(Player player);

    /**
     * Sends this packet to multiple players.
     *
     * @param players the players to send the packet to
     */
    default void sendPacket(Player... players) {
        for (Player player : Arrays.asList(players)) {
            sendPacket(player);
        }
    }

    /**
     * Sends this packet to a collection of players.
     *
     * @param players the collection of players to send the packet to
     */
    default void sendPacket(Collection<Player> players) {
        // Iterates over a copy, so sending does not fail if the passed collection changes while
        // this loops.
        for (Player player : new ArrayList<>(players)) {
            sendPacket(player);
        }
    }
}
