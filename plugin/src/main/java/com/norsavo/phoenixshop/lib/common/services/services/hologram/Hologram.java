/*
 * Holds the shared lines and style of a hologram and keeps one PacketHologram per viewing player,
 * keyed by UUID. spawn marks it active and stores its location, and can show it to every player in
 * that world; show and hide then create or remove a player's copy, and both throw if spawn has not
 * run. Line and location changes are pushed to each stored copy, with lines run through the parser
 * per player, while style changes reach copies only through refreshStyle. Access to the copy map
 * is synchronized on the map itself.
 */
package com.norsavo.phoenixshop.lib.common.services.services.hologram;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.Location;
import org.bukkit.entity.Player;

@Getter
public class Hologram {
    private final ServerPlugin plugin;
    @Setter
    private Location location;
    /**
     * Holds an entry for each shown player, even when that player's copy did not spawn because it
     * was out of range.
     */
    private final Map<UUID, PacketHologram> packetHolograms = new ConcurrentHashMap<>();
    @Setter
    private HologramParser parser = (player, raw) -> raw;

    @Setter
    private int despawnRange;
    @Setter
    private double lineGap;
    @Setter
    private FakeDisplayEntity.Billboard billboard;
    @Setter
    private int textOpacity;
    @Setter
    private boolean seeThrough;
    @Setter
    private boolean shadow;
    @Setter
    private float scale;
    @Setter
    private Color backgroundColor;

    private String[] lines;

    /**
     * Filled by hide, emptied of a player again by show, and cleared by despawn.
     */
    private Set<Player> ignoredPlayers = ConcurrentHashMap.newKeySet();

    private boolean spawned;

    /**
     * Style setters reach existing copies only at their next spawn or refreshStyle.
     */
    public Hologram(ServerPlugin plugin) {
        this.despawnRange = 10;
        this.lines = new String[] {};
        this.lineGap = 0.3;
        this.billboard = null;
        this.textOpacity = 255;
        this.seeThrough = false;
        this.shadow = true;
        this.scale = 1.0f;
        this.backgroundColor = new Color(0, 0, 0, 64);
        this.plugin = plugin;
    }

    public boolean spawn(Location location) {
        return spawn(location, true);
    }

    public boolean spawn(Location location, boolean show) {
        // Returns false when the location has no world or the hologram is already spawned; the
        // location is stored as given, not copied.
        if (location.getWorld() == null) return false;
        if (this.spawned) return false;
        this.spawned = true;
        this.location = location;

        if (show) {
            // Each show creates a copy, which spawns only for players within despawn range.
            location.getWorld().getPlayers().forEach(this::show);
        }

        return true;
    }

    public void despawn() {
        if (!spawned) return;
        spawned = false;
        synchronized (this.packetHolograms) {
            this.packetHolograms.values().forEach(PacketHologram::despawn);
            this.packetHolograms.clear();
        }

        this.ignoredPlayers.clear();
    }

    public void show(final Player player) {
        if (!spawned) {
            throw new IllegalArgumentException("Can not show to player! Hologram not created!");
        }
        synchronized (packetHolograms) {
            // A player who already has a copy is left alone.
            if (this.packetHolograms.containsKey(player.getUniqueId())) {
                return;
            }
            this.ignoredPlayers.remove(player);
            final PacketHologram packetHologram = preparePacketHologram(player);
            // Lines are set before spawn because an unspawned copy only stores them, so spawn
            // builds the entities from the parsed lines at once.
            packetHologram.setLines(getParserdLines(player));
            packetHologram.spawn();
            packetHolograms.put(player.getUniqueId(), packetHologram);
        }
    }

    public void hide(final Player player) {
        if (!spawned) {
            throw new IllegalArgumentException("Can not hide to player! Hologram not created!");
        }
        synchronized (packetHolograms) {
            final PacketHologram packetHologram = packetHolograms.remove(player.getUniqueId());
            if (packetHologram == null) {
                return;
            }
            // The copy is removed from the map before despawning, so a later show creates a new
            // one.
            this.ignoredPlayers.add(player);
            packetHologram.despawn();
        }
    }

    public void setLines(final String... lines) {
        // Arrays use Object.hashCode, so this compares identity hashes rather than contents, and
        // passing the same array again returns without a refresh.
        if (this.lines.hashCode() == lines.hashCode()) return;

        this.lines = lines;
        refreshLines();
    }

    public void setLines(final Collection<String> lines) {
        setLines(lines.toArray(new String[0]));
    }

    public void addLine(final int pos, final String line) {
        // ArrayUtils.add returns a new array with the line inserted at pos and later lines
        // shifted; pos must be from 0 to the current length or it throws
        // IndexOutOfBoundsException.
        this.lines = (String[]) ArrayUtils.add(lines, pos, line);
        refreshLines();
    }

    public void addLine(final String line) {
        addLine(this.lines.length, line);
    }

    public void teleport(final Location location) {
        if (this.location.equals(location)) return;
        final Location oldLocation = this.location.clone();
        this.location = location.clone();

        synchronized (this.packetHolograms) {
            // A world change rebuilds everything: copies are despawned, the map is cleared, and
            // every player in the new world is shown again, hidden players included, since show
            // removes them from ignoredPlayers.
            if (!oldLocation.getWorld().equals(location.getWorld())) {
                for (final PacketHologram holo : this.packetHolograms.values()) {
                    holo.despawn();
                }

                packetHolograms.clear();
                location.getWorld().getPlayers().forEach(this::show);
            } else {
                for (final PacketHologram holo : this.packetHolograms.values()) {
                    // In the same world each copy moves its own entities to the new base.
                    holo.teleport(location);
                }
            }
        }
    }

    public void refreshLines() {
        synchronized (this.packetHolograms) {
            for (PacketHologram holo : this.packetHolograms.values()) {
                // Offline players are skipped, but their copies stay in the map.
                if (!holo.getPlayer().isOnline()) continue;
                holo.setLines(getParserdLines(holo.getPlayer()));
            }
        }
    }

    public void refreshStyle() {
        synchronized (this.packetHolograms) {
            for (PacketHologram holo : this.packetHolograms.values()) {
                if (!holo.getPlayer().isOnline()) continue;
                // refresh resends each copy's style and positions from the current settings.
                holo.refresh();
            }
        }
    }

    protected String[] getParserdLines(Player player) {
        // The parser gets a copy so it cannot change the stored lines.
        return this.parser.accept(player, Arrays.copyOf(this.lines, this.lines.length));
    }

    protected PacketHologram preparePacketHologram(final Player player) {
        // Override point for subclasses that need another per-player implementation.
        return new ModernPacketHologram(this, player);
    }

    public interface HologramParser {
        String[] accept(Player player, String[] lines);
    }
}
