// Stand-in for EssentialsX's User (com.earth2me.essentials.User): vanish state and /back location.
package com.earth2me.essentials;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;

/** A vanished player is hidden from the other online players and carries "vanished" metadata. */
public class User {
    private final Essentials essentials;
    private final Player player;
    @Getter
    private boolean vanished;
    @Getter
    private Location lastLocation;

    User(Essentials essentials, Player player) {
        this.essentials = essentials;
        this.player = player;
    }

    public void setVanished(boolean vanished) {
        this.vanished = vanished;
        if (vanished) player.setMetadata("vanished", new FixedMetadataValue(essentials, true));
        else player.removeMetadata("vanished", essentials);
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player)) continue;
            if (vanished) other.hidePlayer(essentials, player);
            else other.showPlayer(essentials, player);
        }
    }

    /** Remembers where the player stands now, for /back. */
    public void setLastLocation() {
        lastLocation = player.getLocation().clone();
    }
}
