/*
 * Defines one player's view of a Hologram: setting its lines, spawning, moving, despawning and
 * refreshing its style, and checking whether that player is in range to see it.
 */
package com.norsavo.phoenixshop.lib.common.services.services.hologram;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface PacketHologram {
    Hologram getHologram();
    Player getPlayer();
    Location getLocation();

    void setLines(String... lines);
    void setLines(List<String> lines);

    void refresh();

    void spawn();
    void teleport(Location location);
    void despawn();

    boolean canViewerSee();
}
