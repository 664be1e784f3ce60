/*
 * Gives scoreboard code one team interface with two backings: create checks the plugin scheduler
 * and returns the packet-based implementation, built from the factory's packet teams, when it
 * reports Folia, and the Bukkit scoreboard implementation otherwise. The one-argument create takes
 * its factory from Utilities.
 */
package com.norsavo.phoenixshop.lib.common.utils.scoreboard;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeam;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Team management for scoreboards, backed either by team packets (on Folia)
 * or by the Bukkit scoreboard API.
 */
public interface ScoreboardTeams {
    static ScoreboardTeams create(ServerPlugin plugin) {
        return create(plugin, Utilities.getNMSFactory());
    }

    static ScoreboardTeams create(ServerPlugin plugin, NMSFactory nmsFactory) {
        if (plugin.getScheduler().isFolia()) {
            return packets(plugin, nmsFactory);
        }
        return bukkit();
    }

    /**
     * Callers can pick packet teams directly, skipping the Folia check.
     */
    static ScoreboardTeams packets(ServerPlugin plugin, NMSFactory nmsFactory) {
        return new PacketScoreboardTeams(plugin, nmsFactory.getPacketTeams());
    }

    static ScoreboardTeams bukkit() {
        return new BukkitScoreboardTeams();
    }

    boolean isPacketBased();

    boolean isSupported();

    void apply(PacketTeam team);

    void remove(String teamName);

    /**
     * Single-entry changes wrap the entry in a one-element list and go through the collection
     * methods, so implementations only supply the bulk forms and both paths behave alike.
     */
    default void addEntry(String teamName, String entry) {
        addEntries(teamName, Collections.singletonList(entry));
    }

    default void removeEntry(String teamName, String entry) {
        removeEntries(teamName, Collections.singletonList(entry));
    }

    void addEntries(String teamName, Collection<String> entries);

    void removeEntries(String teamName, Collection<String> entries);

    Optional<PacketTeam> get(String teamName);

    Collection<String> names();

    void show(Player player);

    void hide(Player player);

    void close();
}
