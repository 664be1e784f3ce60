package com.norsavo.phoenixshop.menus;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tracks the category each player is visiting, so a category's open and close actions run once
 * per visit however often its screens are swapped: page turns, the transaction and confirm screens
 * of the same category and the way back from them all stay inside one visit.
 */
public class CategoryVisits implements Listener {

    /** The visit of each player who is in a category. */
    private final Map<UUID, Visit> visits = new ConcurrentHashMap<>();
    /** Players whose screen is being replaced by another: the close that comes with it is no leave. */
    private final Set<UUID> moving = ConcurrentHashMap.newKeySet();

    /** The visit key of a category of a shop. */
    public static String key(String shop, String category) {
        return shop + "/" + category;
    }

    /**
     * The player opens a screen of the visit {@code key} (null for a screen outside any category).
     * A screen of the visit going on changes nothing; any other ends that visit first.
     *
     * @param departure what to run when the visit that begins here ends, or null
     * @return true when a new visit began
     */
    public boolean enter(UUID player, String key, Runnable departure) {
        Visit current = visits.get(player);
        if (current != null && current.key.equals(key)) return false;
        leave(player);
        if (key == null) return false;
        visits.put(player, new Visit(key, departure));
        return true;
    }

    /** Ends the player's visit, running its departure. */
    public void leave(UUID player) {
        Visit ended = visits.remove(player);
        if (ended != null && ended.departure != null) {
            ended.departure.run();
        }
    }

    /** The player's screen is about to be replaced by another, so its close is not a leave. */
    public void moving(UUID player) {
        moving.add(player);
    }

    /** The player closed a screen of the visit; unless it is being replaced, the visit ends. */
    public void closed(UUID player) {
        if (!moving.contains(player)) {
            leave(player);
        }
    }

    /**
     * The player ended up on the screen of the visit {@code shownKey} (null for none of ours): the
     * visit goes on when it is that one and ends otherwise.
     */
    public void settle(UUID player, String shownKey) {
        moving.remove(player);
        Visit current = visits.get(player);
        if (current != null && !Objects.equals(current.key, shownKey)) {
            leave(player);
        }
    }

    /** A screen opened: any replacement of the player's screen is over. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onOpen(InventoryOpenEvent event) {
        moving.remove(event.getPlayer().getUniqueId());
    }

    /** Forgets a player who left the server. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        visits.remove(player);
        moving.remove(player);
    }

    /** One visit: its category key and what runs when it ends. */
    @AllArgsConstructor
    private static final class Visit {
        private final String key;
        private final Runnable departure;
    }
}
