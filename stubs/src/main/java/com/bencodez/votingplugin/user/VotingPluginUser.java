// Stand-in for VotingPlugin's user (com.bencodez.votingplugin.user.VotingPluginUser): vote points.
package com.bencodez.votingplugin.user;

import java.util.UUID;

public class VotingPluginUser {
    private final UUID uuid;
    private int points;

    public VotingPluginUser(UUID uuid) {
        this.uuid = uuid;
    }

    public synchronized int getPoints() {
        return points;
    }

    public synchronized void setPoints(int points) {
        this.points = points;
    }

    /** Returns the points held afterwards. */
    public synchronized int addPoints(int amount) {
        points += amount;
        return points;
    }

    /** Refuses to go below zero. */
    public synchronized boolean removePoints(int amount) {
        if (amount > points) return false;
        points -= amount;
        return true;
    }
}
