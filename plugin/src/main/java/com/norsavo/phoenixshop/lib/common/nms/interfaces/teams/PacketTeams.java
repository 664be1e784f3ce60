package com.norsavo.phoenixshop.lib.common.nms.interfaces.teams;

import java.util.Collection;
import java.util.Collections;

import org.bukkit.entity.Player;

/**
 * Sends scoreboard teams to chosen viewers as packets, without touching the server's scoreboards.
 */
public interface PacketTeams {

    /**
     * False where the server version cannot send team packets; every call then does nothing.
     */
    boolean isSupported();

    void create(Collection<? extends Player> viewers, PacketTeam team);

    /**
     * Sends the team's options; its entries are left as the viewers have them.
     */
    void update(Collection<? extends Player> viewers, PacketTeam team);

    void remove(Collection<? extends Player> viewers, String name);

    void addEntries(Collection<? extends Player> viewers, String name, Collection<String> entries);

    void removeEntries(Collection<? extends Player> viewers, String name, Collection<String> entries);

    default void create(Player viewer, PacketTeam team) {
        create(Collections.singletonList(viewer), team);
    }

    default void remove(Player viewer, String name) {
        remove(Collections.singletonList(viewer), name);
    }

    /**
     * Team handler for versions without packet teams: it sends nothing.
     */
    static PacketTeams unsupported() {
        return new PacketTeams() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void create(Collection<? extends Player> viewers, PacketTeam team) {}

            @Override
            public void update(Collection<? extends Player> viewers, PacketTeam team) {}

            @Override
            public void remove(Collection<? extends Player> viewers, String name) {}

            @Override
            public void addEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {}

            @Override
            public void removeEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {}
        };
    }
}
