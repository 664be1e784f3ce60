package com.norsavo.phoenixshop.lib.common.utils.scoreboard;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeam;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Packet-based registry of scoreboard teams.
 *
 * <p>Teams are created and removed as a whole, updated when their options change, and their entries are
 * added or removed as deltas, so a member move sends only the moved entries instead of rewriting the whole team.</p>
 *
 * <p>Entries are exclusive: an entry belongs to at most one team at a time. Adding an entry that another team
 * tracks moves it to the target team.</p>
 *
 * <p>The viewer set starts with the players online when the registry is created and follows server
 * joins and quits afterwards.</p>
 */
public class PacketScoreboardTeams implements ScoreboardTeams, Listener {

    private final ServerPlugin plugin;
    private final PacketTeams packets;

    /** Desired state keyed by team name, insertion ordered so {@link #names()} reflects creation order. */
    private final Map<String, PacketTeam> teams = new LinkedHashMap<>();
    /** Global ownership: entry name to the team that currently tracks it. */
    private final Map<String, String> owners = new HashMap<>();
    /** Players that receive team packets; kept up to date by {@link #onPlayerJoin(PlayerJoinEvent)}/{@link #onPlayerQuit(PlayerQuitEvent)}. */
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

    private volatile boolean closed;

    public PacketScoreboardTeams(ServerPlugin plugin, PacketTeams packets) {
        this.plugin = plugin;
        this.packets = packets;
        if (!packets.isSupported()) {
            // The registry still tracks state so callers work the same; only the packets have no
            // effect.
            plugin.getLogger().warn("Scoreboard teams cannot be sent as packets on this server version, so nametags, team colors and collision rules are not applied.");
        }
        // Players online before creation are added here, because no join event will be seen for
        // them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            viewers.add(player.getUniqueId());
        }
        plugin.getEventBus().registerListener(this);
    }

    @Override
    public boolean isPacketBased() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return packets.isSupported();
    }

    @Override
    public synchronized void apply(PacketTeam team) {
        // After close every change is dropped so no packets reach the viewers.
        if (closed) {
            return;
        }

        PacketTeam next = team.copy();
        String name = next.getName();
        PacketTeam previous = teams.get(name);

        // Take ownership of every entry of `next`, evicting them from other teams.
        claim(name, next.getEntries());
        teams.put(name, next);
        List<Player> audience = audience();

        if (previous == null) {
            packets.create(audience, next);
            return;
        }

        // The options packet is sent only when options changed, so a change to entries alone sends
        // deltas only.
        if (!next.sameOptions(previous)) {
            packets.update(audience, next);
        }

        // Send only the entry differences; removals go out only for entries this team still owned.
        Set<String> removed = new LinkedHashSet<>(previous.getEntries());
        removed.removeAll(next.getEntries());
        // An entry that another team has since claimed is not removed, because a remove would take
        // it off its new team on the client.
        Set<String> freed = release(name, removed);

        Set<String> added = new LinkedHashSet<>(next.getEntries());
        added.removeAll(previous.getEntries());

        // Removals go out before additions.
        packets.removeEntries(audience, name, freed);
        packets.addEntries(audience, name, added);
    }

    @Override
    public synchronized void remove(String name) {
        // Teams never applied here return early without sending anything.
        PacketTeam previous = teams.remove(name);
        if (previous == null) {
            return;
        }
        // Only entries still owned by this team are released, so entries of other teams keep their
        // owners.
        release(name, previous.getEntries());
        packets.remove(audience(), name);
    }

    @Override
    public synchronized void addEntries(String name, Collection<String> entries) {
        PacketTeam team = teams.get(name);
        if (team == null || closed) {
            return;
        }

        Set<String> added = new LinkedHashSet<>();
        for (String entry : entries) {
            // Entries already in the team are skipped, so repeating a call sends no duplicate
            // packet.
            if (!team.hasEntry(entry)) {
                added.add(entry);
            }
        }
        if (added.isEmpty()) {
            return;
        }

        // claim() removes the entries from other teams locally; the add packet moves them on the clients.
        claim(name, added);
        team.addEntries(added);
        packets.addEntries(audience(), name, added);
    }

    @Override
    public synchronized void removeEntries(String name, Collection<String> entries) {
        PacketTeam team = teams.get(name);
        if (team == null) {
            return;
        }

        Set<String> present = new LinkedHashSet<>();
        for (String entry : entries) {
            if (team.hasEntry(entry)) {
                present.add(entry);
            }
        }
        if (present.isEmpty()) {
            return;
        }

        team.removeEntries(present);
        // Only released entries are sent; an entry owned by another team stays listed only
        // locally.
        packets.removeEntries(audience(), name, release(name, present));
    }

    @Override
    public synchronized Optional<PacketTeam> get(String name) {
        PacketTeam team = teams.get(name);
        return team == null ? Optional.empty() : Optional.of(team.copy());
    }

    @Override
    public synchronized Collection<String> names() {
        return Collections.unmodifiableList(new ArrayList<>(teams.keySet()));
    }

    @Override
    public synchronized void show(Player viewer) {
        if (closed || viewer == null) {
            return;
        }

        // add returns false for a UUID already tracked, so known is true for a repeat show of the
        // same player.
        boolean known = !viewers.add(viewer.getUniqueId());
        for (PacketTeam team : teams.values()) {
            // A viewer that was already tracked may still have the team, so it is removed before being created again.
            if (known) {
                packets.remove(viewer, team.getName());
            }
            packets.create(viewer, team);
        }
    }

    @Override
    public synchronized void hide(Player viewer) {
        // Stops early for players not tracked, so no remove packets go to players that never got
        // the teams.
        if (viewer == null || !viewers.remove(viewer.getUniqueId())) {
            return;
        }
        for (String name : teams.keySet()) {
            packets.remove(viewer, name);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Unregistered first, so join events arriving during shutdown cannot send teams again.
        plugin.getEventBus().unregisterListener(this);

        List<Player> audience = audience();
        for (String name : teams.keySet()) {
            packets.remove(audience, name);
        }
        teams.clear();
        owners.clear();
        viewers.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerJoin(PlayerJoinEvent event) {
        show(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerQuit(PlayerQuitEvent event) {
        // Only the id is dropped; a client that has left needs no remove packets.
        viewers.remove(event.getPlayer().getUniqueId());
    }

    /** Marks {@code entries} as owned by {@code name}; any other team loses them locally (silently). */
    private void claim(String name, Collection<String> entries) {
        for (String entry : entries) {
            // Ownership moves silently; the caller sends the add packet that moves the entry on
            // the clients.
            String owner = owners.put(entry, name);
            if (owner != null && !owner.equals(name)) {
                PacketTeam other = teams.get(owner);
                if (other != null) {
                    other.removeEntry(entry);
                }
            }
        }
    }

    /**
     * Drops ownership of the {@code entries} that {@code name} still owns and returns them; entries already
     * claimed by another team are left untouched.
     */
    private Set<String> release(String name, Collection<String> entries) {
        Set<String> released = new LinkedHashSet<>();
        for (String entry : entries) {
            // Matching by owner makes releasing an entry that another team has claimed a no-op.
            if (name.equals(owners.get(entry))) {
                owners.remove(entry);
                released.add(entry);
            }
        }
        return released;
    }

    /** Online tracked viewers, resolved from their ids so offline players never receive packets. */
    private List<Player> audience() {
        List<Player> audience = new ArrayList<>(viewers.size());
        for (UUID uniqueId : viewers) {
            Player player = Bukkit.getPlayer(uniqueId);
            // Checks isOnline as well, since a quit can take place before the id is removed.
            if (player != null && player.isOnline()) {
                audience.add(player);
            }
        }
        return audience;
    }
}
