// Stand-in for the server's player records (CraftBukkit's CraftOfflinePlayer): a player known by id and name, online or not.
package org.bukkit.craftbukkit.v1_21_R7;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.craftbukkit.v1_21_R7.profile.CraftPlayerProfile;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

public class CraftOfflinePlayer implements OfflinePlayer {

    private final CraftServer server;
    private final UUID id;
    private final String name;
    private long firstPlayed;
    private long lastPlayed;
    private boolean op;

    public CraftOfflinePlayer(CraftServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    void markPlayed() {
        long now = System.currentTimeMillis();
        if (firstPlayed == 0) {
            firstPlayed = now;
        }
        lastPlayed = now;
    }

    void markLeft() {
        lastPlayed = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return firstPlayed != 0;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    /** When the player last played, as the server's player data keeps it across restarts. */
    public void setLastPlayed(long when) {
        lastPlayed = when;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new CraftPlayerProfile(id, name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer && id.equals(((OfflinePlayer) obj).getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "CraftOfflinePlayer[UUID=" + id + "]";
    }
}
