package com.norsavo.phoenixshop.sdk.platforms.server.components;

import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Watches online players and notifies a {@link Handler} whenever they teleport.
 * <p>
 * Every tracked player's position is sampled by a repeating task scheduled for
 * that player on the plugin scheduler; a jump larger than the configured
 * distance between two samples counts as a teleport. A world change is
 * reported through both {@link Handler#onWorldChange} and
 * {@link Handler#onTeleport}. The first sample after a death is reported
 * through {@link Handler#onRespawn} instead of being compared with the old
 * position.
 */
public class PlayerTeleportWatcher implements Listener {

    /**
     * Default amount of ticks between two samples.
     */
    public static final long DEFAULT_INTERVAL_TICKS = 2L;

    /**
     * Default distance, in blocks, from which a position difference between two samples counts as a teleport.
     */
    public static final double DEFAULT_JUMP_DISTANCE = 8D;

    private final ServerPlugin plugin;
    private final Handler handler;
    private final long interval;
    private final double jumpDistanceSquared;
    private final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();

    private volatile boolean running;

    public PlayerTeleportWatcher(ServerPlugin plugin, Handler handler) {
        this(plugin, DEFAULT_INTERVAL_TICKS, DEFAULT_JUMP_DISTANCE, handler);
    }

    public PlayerTeleportWatcher(ServerPlugin plugin, long interval, double jumpDistance, Handler handler) {
        this.plugin = plugin;
        this.handler = handler;
        // At least one tick, so zero or negative intervals still give a valid repeating task.
        this.interval = Math.max(1L, interval);
        // Squared once so each sample compares distanceSquared without a square root; the default
        // 8 gives 64.
        this.jumpDistanceSquared = jumpDistance * jumpDistance;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) {
            return;
        }

        running = true;
        plugin.getEventBus().registerListener(this);

        // Copied first because tracking schedules tasks and the online collection may change
        // meanwhile.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            track(player);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }

        running = false;
        plugin.getEventBus().unregisterListener(this);

        for (Tracked entry : tracked.values()) {
            entry.cancel();
        }

        tracked.clear();
    }

    public void track(Player player) {
        if (!running) {
            return;
        }

        UUID uniqueId = player.getUniqueId();
        Tracked entry = new Tracked();
        // Replacing the entry makes the old task fail the identity check in poll and stop even if
        // cancel misses it.
        Tracked previous = tracked.put(uniqueId, entry);

        if (previous != null) {
            previous.cancel();
        }

        // The retired callback removes only this entry, so a newer entry for the same player is
        // never dropped.
        entry.task = plugin.getScheduler().scheduleSync(player,
                () -> poll(player, entry),
                () -> tracked.remove(uniqueId, entry),
                interval, interval);
    }

    public void untrack(Player player) {
        Tracked entry = tracked.remove(player.getUniqueId());

        if (entry != null) {
            entry.cancel();
        }
    }

    /**
     * Forgets where the player is, so the next sample is taken as a fresh position and not compared with the old one.
     */
    public void reset(Player player) {
        Tracked entry = tracked.get(player.getUniqueId());

        if (entry != null) {
            // Only the position is cleared; a pending respawn flag stays so onRespawn still fires.
            entry.last = null;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerJoin(PlayerJoinEvent event) {
        track(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerQuit(PlayerQuitEvent event) {
        untrack(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerDeath(PlayerDeathEvent event) {
        Tracked entry = tracked.get(event.getEntity().getUniqueId());

        if (entry != null) {
            entry.last = null;
            entry.dead = true;
        }
    }

    private void poll(Player player, Tracked entry) {
        // Stops tasks that outlived stop() or were replaced by a newer track() for the same
        // player.
        if (!running || tracked.get(player.getUniqueId()) != entry) {
            entry.cancel();
            return;
        }

        if (!player.isOnline()) {
            untrack(player);
            return;
        }

        // Comparing a location taken between death and respawn would report a jump that does not really exist.
        if (player.isDead()) {
            entry.last = null;
            entry.dead = true;
            return;
        }

        Location current = player.getLocation();
        Location last = entry.last;
        // Stored before the checks below, so each jump is reported once and the next sample
        // compares with this one.
        entry.last = current;

        // The first sample after death is reported as a respawn and never compared, even across
        // worlds.
        if (entry.dead) {
            entry.dead = false;
            notify(player, () -> handler.onRespawn(player, current));
            return;
        }

        // No previous position after a reset or at the first sample, so there is nothing to
        // compare.
        if (last == null) {
            return;
        }

        World from = last.getWorld();
        World to = current.getWorld();

        // Checked before distance because distanceSquared throws for locations in different
        // worlds.
        if (from != to) {
            notify(player, () -> {
                handler.onWorldChange(player, last, current);
                handler.onTeleport(player, last, current);
            });
            return;
        }

        // Strictly greater: with the default 8 blocks, a move of exactly 8 blocks is not a
        // teleport.
        if (last.distanceSquared(current) > jumpDistanceSquared) {
            notify(player, () -> handler.onTeleport(player, last, current));
        }
    }

    /**
     * Handler exceptions are logged so a faulty handler cannot kill the repeating task.
     */
    private void notify(Player player, Runnable call) {
        try {
            call.run();
        } catch (Throwable e) {
            plugin.getLogger().error("Error handling the teleport of " + player.getName() + ".", e);
        }
    }

    /**
     * Receiver of the watcher events.
     */
    @FunctionalInterface
    public interface Handler {

        /**
         * Called when a player jumps from {@code from} to {@code to}, whether in the same world or to another one.
         */
        void onTeleport(Player player, Location from, Location to);

        /**
         * Called in addition to {@link #onTeleport} on a world change. By default it does nothing.
         */
        default void onWorldChange(Player player, Location from, Location to) {
        }

        /**
         * Called with the first position sampled after a death. By default it does nothing.
         */
        default void onRespawn(Player player, Location location) {
        }
    }

    /**
     * Per-player state; fields are volatile because the task, events and track/untrack may run on
     * different threads.
     */
    private static final class Tracked {
        private volatile Task task;
        private volatile Location last;
        private volatile boolean dead;

        private void cancel() {
            // Read once so a concurrent assignment cannot turn the null check stale; an entry
            // whose task is not yet set cancels nothing.
            Task current = task;

            if (current != null) {
                current.cancel();
            }
        }
    }
}
