// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only the members PhoenixShop calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    long getLastPlayed();

    boolean isOp();

    void setOp(boolean value);

    PlayerProfile getPlayerProfile();
}
