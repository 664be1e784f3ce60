// Stand-in for PlayerPoints' API (org.black_ixx.playerpoints.PlayerPointsAPI): points per player.
package org.black_ixx.playerpoints;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Points are kept in memory; amounts must be positive and a take may not exceed the points held. */
public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new HashMap<>();

    public synchronized int look(UUID player) {
        return points.getOrDefault(player, 0);
    }

    public synchronized boolean give(UUID player, int amount) {
        if (amount <= 0) return false;
        points.merge(player, amount, Integer::sum);
        return true;
    }

    public synchronized boolean take(UUID player, int amount) {
        if (amount <= 0 || look(player) < amount) return false;
        points.put(player, look(player) - amount);
        return true;
    }
}
