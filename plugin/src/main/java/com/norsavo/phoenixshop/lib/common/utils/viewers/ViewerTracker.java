/*
 * Decides, per online player, which tracked objects of type T that player should see, and reports
 * changes through a Handler's show, hide, forget and hiddenNearby callbacks. Objects are
 * registered with a position and a view distance and are indexed in a per-world grid of 16-block
 * cells; each player's own position is indexed in a second grid. Every player gets a repeating
 * task that re-reads their position, detects world changes, deaths, respawns and large jumps, and
 * periodically rechecks the objects covering their cell. The relation between objects and players
 * is stored twice, as each entry's viewer id set and each viewer's visible entry set, and every
 * method that changes one side also changes the other. Calls to start must precede tracking for
 * anything to be shown, and stop drops all viewer state without calling the handler.
 */
package com.norsavo.phoenixshop.lib.common.utils.viewers;

import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Tracked objects are keys of a ConcurrentHashMap, so T needs consistent equals and hashCode and
 * cannot be null.
 */
public final class ViewerTracker<T> {

    /**
     * Cells are 1 << 4 = 16 blocks wide on x and z; y is ignored by the grid and only used in
     * distance checks.
     */
    private static final int CELL_SHIFT = 4;

    /**
     * Callbacks are each wrapped so that a RuntimeException is logged rather than stopping the
     * tick; a failing canSee keeps the previous visibility.
     */
    public interface Handler<T> {
        boolean canSee(T object, Player viewer);
        void show(T object, Player viewer);
        void hide(T object, Player viewer);

        /**
         * Runs when a viewer's link to an object is dropped without a hide call: on leave, reset,
         * world change, respawn and, with forgetOnDeath, death.
         */
        default void forget(T object, UUID viewer) {
        }

        /**
         * Runs on each consideration where the viewer is in range but not shown, for example
         * because canSee, the filter or death blocked it; it can therefore repeat every check
         * interval.
         */
        default void hiddenNearby(T object, Player viewer) {
        }
    }

    /**
     * Every method defaults to doing nothing, so a hook overrides only the events it needs.
     */
    public interface ViewerHook {
        default void joined(Player player) {
        }

        default void tick(Player player, long ticks) {
        }

        default void worldChanged(Player player, World from) {
        }

        default void reset(Player player) {
        }

        default void left(UUID id) {
        }
    }

    /**
     * Each setter clamps its input and returns this for chaining; a Settings instance is read
     * live, so changing it after construction affects a running tracker.
     */
    public static final class Settings {

        /**
         * Ticks between runs of each player's task, at least 1.
         */
        private long period = 1L;
        /**
         * A full recheck runs when the player's own tick counter is a multiple of this, so with
         * the default 10 and period 1 that is every 10 ticks.
         */
        private int checkInterval = 10;
        /**
         * After a join, teleport, jump or reset the viewer is settling until its tick counter
         * reaches tick + settleTicks.
         */
        private long settleTicks = 5L;
        /**
         * Movement between two consecutive ticks longer than this many blocks counts as a jump and
         * starts settling; compared squared, so 8 gives a threshold of 64.
         */
        private double jumpDistance = 8.0D;
        private boolean deferShowsWhileSettling = false;
        private boolean forgetOnDeath = true;
        /**
         * In cells; an object whose view distance needs more cells than this on each side goes in
         * the world's wide set instead of being copied into (2r+1)^2 cells.
         */
        private int maxCoverageRadius = 8;
        private Predicate<Player> viewerFilter;
        private ViewerHook hook;

        public Settings period(long ticks) {
            this.period = Math.max(1L, ticks);
            return this;
        }

        public Settings checkInterval(int ticks) {
            this.checkInterval = Math.max(1, ticks);
            return this;
        }

        public Settings settleTicks(long ticks) {
            this.settleTicks = Math.max(0L, ticks);
            return this;
        }

        public Settings jumpDistance(double blocks) {
            this.jumpDistance = Math.max(0.0D, blocks);
            return this;
        }

        public Settings deferShowsWhileSettling(boolean defer) {
            this.deferShowsWhileSettling = defer;
            return this;
        }

        public Settings forgetOnDeath(boolean forget) {
            this.forgetOnDeath = forget;
            return this;
        }

        public Settings maxCoverageRadius(int chunks) {
            this.maxCoverageRadius = Math.max(1, chunks);
            return this;
        }

        public Settings viewerFilter(Predicate<Player> filter) {
            this.viewerFilter = filter;
            return this;
        }

        public Settings hook(ViewerHook hook) {
            this.hook = hook;
            return this;
        }
    }

    /**
     * Shared empty hook, so hook calls never need a null check.
     */
    private static final ViewerHook NO_HOOK = new ViewerHook() {};

    private final ServerPlugin plugin;
    private final Handler<T> handler;
    private final Settings settings;
    private final ViewerHook hook;

    /**
     * Each map is concurrent because viewer tasks and public callers can touch them from different
     * threads; the cell maps are keyed by world UUID.
     */
    private final Map<T, Entry<T>> entries = new ConcurrentHashMap<>();
    private final Map<UUID, WorldCells<Entry<T>>> objectCells = new ConcurrentHashMap<>();
    private final Map<UUID, WorldCells<Viewer<T>>> viewerCells = new ConcurrentHashMap<>();
    private final Map<UUID, Viewer<T>> viewers = new ConcurrentHashMap<>();
    private final Listener listener = new TrackerListener();
    /**
     * Volatile so that a stop seen by a running viewer task makes it cancel itself on its next
     * tick.
     */
    private volatile boolean active;

    public ViewerTracker(ServerPlugin plugin, Handler<T> handler, Settings settings) {
        this.plugin = plugin;
        this.handler = handler;
        this.settings = settings == null ? new Settings() : settings;
        this.hook = this.settings.hook == null ? NO_HOOK : this.settings.hook;
    }

    /**
     * A second start is ignored. Each already-online player is joined through the scheduler for
     * that player rather than directly, matching how join runs from the join event.
     */
    public void start() {
        if (this.active) {
            return;
        }
        this.active = true;
        Bukkit.getPluginManager().registerEvents(this.listener, this.plugin.getOriginal());
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            scheduler().execute(player, () -> join(player));
        }
    }

    /**
     * Cancels each viewer task and clears every map, but calls neither hide nor forget; any
     * visible state in clients is left to the caller.
     */
    public void stop() {
        this.active = false;
        HandlerList.unregisterAll(this.listener);
        for (Viewer<T> viewer : this.viewers.values()) {
            viewer.cancel();
        }
        this.viewers.clear();
        this.viewerCells.clear();
        this.objectCells.clear();
        this.entries.clear();
    }

    public boolean isActive() {
        return this.active;
    }

    public void track(T object, Location location, double viewDistance) {
        track(object, location.getWorld(), location.getX(), location.getY(), location.getZ(), viewDistance);
    }

    /**
     * Reuses an existing entry when the object is already tracked, so calling track again only
     * updates its distance and position. The placement is forced because the radius may have
     * changed, and refresh then schedules a check for current and nearby viewers.
     */
    public void track(T object, World world, double x, double y, double z, double viewDistance) {
        Entry<T> entry = new Entry<>(object);
        Entry<T> existing = this.entries.putIfAbsent(object, entry);
        Entry<T> used = existing == null ? entry : existing;
        used.distance = Math.max(0.0D, viewDistance);
        place(used, world, x, y, z, true);
        refresh(object);
    }

    public boolean isTracked(T object) {
        return this.entries.containsKey(object);
    }

    public void move(T object, Location location) {
        move(object, location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * Unknown objects are ignored. No refresh is scheduled, so viewers notice the new position at
     * their next check interval or settle end.
     */
    public void move(T object, World world, double x, double y, double z) {
        Entry<T> entry = this.entries.get(object);
        if (entry == null) {
            return;
        }
        place(entry, world, x, y, z, false);
    }

    /**
     * Re-places the entry in its current world with force, because a new distance can change its
     * cell radius or move it into or out of the wide set. As with move, no refresh is scheduled.
     */
    public void setViewDistance(T object, double viewDistance) {
        Entry<T> entry = this.entries.get(object);
        if (entry == null) {
            return;
        }
        entry.distance = Math.max(0.0D, viewDistance);
        World world = Bukkit.getWorld(entry.world);
        if (world != null) {
            place(entry, world, entry.x, entry.y, entry.z, true);
        }
    }

    /**
     * The entry is removed from the map first, then marked removed and unindexed under its lock,
     * so a concurrent place either finishes before this or sees the flag and stops. No hide or
     * forget runs here; the returned ids of former viewers let the caller clean up.
     */
    public Set<UUID> untrack(T object) {
        Entry<T> entry = this.entries.remove(object);
        if (entry == null) {
            return Collections.emptySet();
        }
        synchronized (entry) {
            entry.removed = true;
            unindex(entry);
        }
        Set<UUID> was = new HashSet<>(entry.viewers);
        for (UUID id : was) {
            Viewer<T> viewer = this.viewers.get(id);
            if (viewer != null) {
                viewer.visible.remove(entry);
            }
        }
        entry.viewers.clear();
        return was;
    }

    public boolean isViewing(T object, UUID playerId) {
        Entry<T> entry = this.entries.get(object);
        return entry != null && entry.viewers.contains(playerId);
    }

    /**
     * Returns a read-only live view of the entry's set, which changes as viewers gain or lose the
     * object.
     */
    public Set<UUID> viewers(T object) {
        Entry<T> entry = this.entries.get(object);
        return entry == null ? Collections.emptySet() : Collections.unmodifiableSet(entry.viewers);
    }

    public void forEachVisible(UUID playerId, Consumer<T> consumer) {
        Viewer<T> viewer = this.viewers.get(playerId);
        if (viewer == null) {
            return;
        }
        for (Entry<T> entry : viewer.visible) {
            consumer.accept(entry.object);
        }
    }

    public int visibleCount(UUID playerId) {
        Viewer<T> viewer = this.viewers.get(playerId);
        return viewer == null ? 0 : viewer.visible.size();
    }

    /**
     * Drops the pair without calling hide. If the object is still visible to the player, the next
     * consideration sees it as not viewed and shows it again.
     */
    public void forget(T object, UUID playerId) {
        Entry<T> entry = this.entries.get(object);
        if (entry == null || !entry.viewers.remove(playerId)) {
            return;
        }
        Viewer<T> viewer = this.viewers.get(playerId);
        if (viewer != null) {
            viewer.visible.remove(entry);
        }
    }

    /**
     * Skipped when the tracker is stopped. Candidates are current viewers, which may need hiding,
     * plus players within the view distance, which may need showing.
     */
    public void refresh(T object) {
        Entry<T> entry = this.entries.get(object);
        if (entry == null || !this.active) {
            return;
        }
        // A set, so a player who is both a current viewer and nearby is checked once.
        Set<UUID> due = new HashSet<>(entry.viewers);
        World world = Bukkit.getWorld(entry.world);
        if (world != null) {
            forEachViewerNear(world.getUID(), entry.x, entry.y, entry.z, entry.distance, viewer -> due.add(viewer.id));
        }
        for (UUID id : due) {
            Viewer<T> viewer = this.viewers.get(id);
            if (viewer == null) {
                continue;
            }
            scheduler().execute(viewer.player, () -> {
                // Checked when the task runs, because the player may have quit or rejoined with a
                // new Viewer since it was scheduled.
                if (viewer.player.isOnline() && this.viewers.get(id) == viewer) {
                    consider(viewer, entry, viewer.player.getLocation(viewer.scratch));
                }
            });
        }
    }

    public void refresh(T object, Player player) {
        Entry<T> entry = this.entries.get(object);
        Viewer<T> viewer = this.viewers.get(player.getUniqueId());
        if (entry == null || viewer == null) {
            return;
        }
        scheduler().execute(player, () -> {
            if (player.isOnline() && this.viewers.get(player.getUniqueId()) == viewer) {
                consider(viewer, entry, player.getLocation(viewer.scratch));
            }
        });
    }

    public void refresh(Player player) {
        Viewer<T> viewer = this.viewers.get(player.getUniqueId());
        if (viewer == null) {
            return;
        }
        scheduler().execute(player, () -> {
            if (player.isOnline() && this.viewers.get(player.getUniqueId()) == viewer) {
                evaluate(viewer, player.getLocation(viewer.scratch));
            }
        });
    }

    /**
     * Only moves the settle deadline; with deferShowsWhileSettling off, this just forces an extra
     * check when the deadline tick is reached.
     */
    public void settle(Player player) {
        Viewer<T> viewer = this.viewers.get(player.getUniqueId());
        if (viewer != null) {
            viewer.settleAt = viewer.tick + settings.settleTicks;
        }
    }

    public boolean isSettling(UUID playerId) {
        Viewer<T> viewer = this.viewers.get(playerId);
        return viewer != null && viewer.tick < viewer.settleAt;
    }

    /**
     * Runs on the player's scheduler, forgets every visible object and stores the current world so
     * the next tick does not also report a world change.
     */
    public void reset(Player player) {
        Viewer<T> viewer = this.viewers.get(player.getUniqueId());
        if (viewer == null) {
            return;
        }
        scheduler().execute(player, () -> {
            if (this.viewers.get(player.getUniqueId()) != viewer) {
                return;
            }
            forgetAll(viewer, player);
            viewer.world = player.getWorld();
            viewer.settleAt = viewer.tick + settings.settleTicks;
        });
    }

    public void forEachPlayerNear(World world, double x, double y, double z, double range, Consumer<Player> consumer) {
        if (world == null) {
            return;
        }
        forEachViewerNear(world.getUID(), x, y, z, range, viewer -> consumer.accept(viewer.player));
    }

    /**
     * Same scan as forEachViewerNear but stops at the first player found within range.
     */
    public boolean anyPlayerNear(World world, double x, double y, double z, double range) {
        if (world == null) {
            return false;
        }
        WorldCells<Viewer<T>> cells = this.viewerCells.get(world.getUID());
        if (cells == null) {
            return false;
        }
        double squared = range * range;
        int radius = cellRadius(range);
        int cx = cell(x);
        int cz = cell(z);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Set<Viewer<T>> found = cells.cells.get(key(cx + dx, cz + dz));
                if (found == null) {
                    continue;
                }
                for (Viewer<T> viewer : found) {
                    if (viewer.distanceSquared(x, y, z) <= squared) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One cell lookup is enough because each non-wide object is copied into every cell its view
     * distance reaches; wide objects are checked one by one.
     */
    public void forEachObjectInView(World world, double x, double y, double z, Consumer<T> consumer) {
        if (world == null) {
            return;
        }
        WorldCells<Entry<T>> cells = this.objectCells.get(world.getUID());
        if (cells == null) {
            return;
        }
        Set<Entry<T>> here = cells.cells.get(key(cell(x), cell(z)));
        if (here != null) {
            for (Entry<T> entry : here) {
                if (entry.distanceSquared(x, y, z) <= entry.distance * entry.distance) {
                    consumer.accept(entry.object);
                }
            }
        }
        for (Entry<T> entry : cells.wide) {
            if (entry.distanceSquared(x, y, z) <= entry.distance * entry.distance) {
                consumer.accept(entry.object);
            }
        }
    }

    /**
     * Viewers sit in exactly one cell, so the scan covers every cell within cellRadius(range) of
     * the point. For range 20, radius is ceil(20 / 16) = 2, giving a 5 by 5 block of cells; the
     * exact distance check then filters the cell members.
     */
    private void forEachViewerNear(UUID world, double x, double y, double z, double range, Consumer<Viewer<T>> consumer) {
        WorldCells<Viewer<T>> cells = this.viewerCells.get(world);
        if (cells == null) {
            return;
        }
        double squared = range * range;
        int radius = cellRadius(range);
        int cx = cell(x);
        int cz = cell(z);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Set<Viewer<T>> found = cells.cells.get(key(cx + dx, cz + dz));
                if (found == null) {
                    continue;
                }
                for (Viewer<T> viewer : found) {
                    if (viewer.distanceSquared(x, y, z) <= squared) {
                        consumer.accept(viewer);
                    }
                }
            }
        }
    }

    private ServerScheduler scheduler() {
        return this.plugin.getScheduler();
    }

    /**
     * Ignored after stop or for a player already gone.
     */
    private void join(Player player) {
        if (!this.active || !player.isOnline()) {
            return;
        }
        UUID id = player.getUniqueId();
        Viewer<T> viewer = new Viewer<>(id, player);
        // The tick counter starts at 0, so the first settleTicks ticks after joining count as
        // settling.
        viewer.settleAt = this.settings.settleTicks;
        // A second join for the same id replaces the old viewer; its task is cancelled and its
        // links forgotten so no object keeps a stale id.
        Viewer<T> previous = this.viewers.put(id, viewer);
        if (previous != null) {
            previous.cancel();
            dropViewer(previous);
        }
        // The second runnable passes this exact Viewer to leave, so it cannot remove a newer
        // Viewer for the same player.
        viewer.task = scheduler().scheduleSync(player, () -> tick(viewer), () -> leave(id, viewer), 1L, this.settings.period);
        safely(() -> this.hook.joined(player), "join hook", player);
    }

    /**
     * A null expected value, as from the quit event, removes whatever viewer is current; otherwise
     * only the matching instance is removed.
     */
    private void leave(UUID id, Viewer<T> expected) {
        Viewer<T> viewer = this.viewers.get(id);
        if (viewer == null || (expected != null && viewer != expected)) {
            return;
        }
        this.viewers.remove(id, viewer);
        viewer.cancel();
        dropViewer(viewer);
        safely(() -> this.hook.left(id), "leave hook", null);
    }

    /**
     * Removes the viewer from the viewer grid and clears both sides of every link, calling forget
     * per object; the hook reset is not called here.
     */
    private void dropViewer(Viewer<T> viewer) {
        unindexViewer(viewer);
        for (Entry<T> entry : viewer.visible) {
            entry.viewers.remove(viewer.id);
            if (this.handler != null) {
                safely(() -> this.handler.forget(entry.object, viewer.id), "forget", null);
            }
        }
        viewer.visible.clear();
    }

    /**
     * Order matters: world and death changes are found first, then jumps, then the reset, then
     * indexing, and only then the check, so the check sees the updated position and settle
     * deadline.
     */
    private void tick(Viewer<T> viewer) {
        Player player = viewer.player;
        // A task left from a stopped tracker or a replaced Viewer cancels itself instead of
        // acting.
        if (!this.active || this.viewers.get(viewer.id) != viewer) {
            viewer.cancel();
            return;
        }
        if (!player.isOnline()) {
            leave(viewer.id, viewer);
            return;
        }
        // The counter only advances while the viewer task runs, so settle deadlines are in the
        // viewer's own ticks.
        long tick = ++viewer.tick;
        Location location = player.getLocation(viewer.scratch);
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        boolean reset = false;
        if (viewer.world == null) {
            viewer.world = world;
        } else if (viewer.world != world) {
            World from = viewer.world;
            viewer.world = world;
            safely(() -> this.hook.worldChanged(player, from), "world change hook", player);
            reset = true;
        }
        boolean dead = player.isDead();
        // Only the alive to dead and dead to alive transitions act; a respawn forgets everything
        // so objects are shown again fresh.
        if (dead && !viewer.dead) {
            died(viewer, player);
        } else if (!dead && viewer.dead) {
            viewer.dead = false;
            reset = true;
        }
        // viewer.x, y and z still hold the previous tick's position here, because indexViewer
        // updates them below. Moving 10 blocks with jumpDistance 8 gives 100 > 64 and starts
        // settling.
        if (!reset && viewer.located && viewer.worldId.equals(world.getUID())
                && viewer.distanceSquared(location.getX(), location.getY(), location.getZ()) > this.settings.jumpDistance * this.settings.jumpDistance) {
            viewer.settleAt = tick + this.settings.settleTicks;
        }
        if (reset) {
            forgetAll(viewer, player);
            viewer.settleAt = tick + this.settings.settleTicks;
        }
        indexViewer(viewer, world.getUID(), location.getX(), location.getY(), location.getZ());
        // A check runs on the interval, on the exact tick settling ends, or after a world change
        // event. For example, a teleport at tick 37 with settleTicks 5 sets the deadline 42, so
        // checks run at 40 and 42.
        if (tick % this.settings.checkInterval == 0L || tick == viewer.settleAt || viewer.dirty) {
            viewer.dirty = false;
            evaluate(viewer, location);
        }
        safely(() -> this.hook.tick(player, tick), "tick hook", player);
    }

    /**
     * Guarded by the flag so the death event and the tick's own detection do not forget twice.
     */
    private void died(Viewer<T> viewer, Player player) {
        if (viewer.dead) {
            return;
        }
        viewer.dead = true;
        if (this.settings.forgetOnDeath) {
            forgetAll(viewer, player);
        }
    }

    /**
     * Calls forget, not hide, for each object, then the reset hook; used for world changes,
     * respawn, death and reset.
     */
    private void forgetAll(Viewer<T> viewer, Player player) {
        for (Entry<T> entry : viewer.visible) {
            entry.viewers.remove(viewer.id);
            if (this.handler != null) {
                safely(() -> this.handler.forget(entry.object, viewer.id), "forget", player);
            }
        }
        viewer.visible.clear();
        safely(() -> this.hook.reset(player), "reset hook", player);
    }

    /**
     * Nothing is done without a handler. A player rejected by the filter is made to hide every
     * visible object.
     */
    private void evaluate(Viewer<T> viewer, Location location) {
        if (this.handler == null) {
            return;
        }
        Player player = viewer.player;
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        Predicate<Player> filter = this.settings.viewerFilter;
        if (filter != null && !filter.test(player)) {
            for (Entry<T> entry : viewer.visible) {
                hide(viewer, entry, player);
            }
            return;
        }
        // Candidates are the objects covering the viewer's cell plus the wide ones; consider
        // decides each by exact distance and canSee.
        WorldCells<Entry<T>> cells = this.objectCells.get(world.getUID());
        Set<Entry<T>> here = cells == null ? null
                : cells.cells.get(key(cell(location.getX()), cell(location.getZ())));
        if (here != null) {
            for (Entry<T> entry : here) {
                consider(viewer, entry, location);
            }
        }
        if (cells != null) {
            for (Entry<T> entry : cells.wide) {
                consider(viewer, entry, location);
            }
        }
        // Hides objects that no longer cover the viewer's cell, for example after the object or
        // the player moved away, since consider was not called for them. Removing from the visible
        // set while iterating it does not throw because it is a concurrent key set.
        for (Entry<T> entry : viewer.visible) {
            boolean candidate = cells != null && ((here != null && here.contains(entry)) || cells.wide.contains(entry));
            if (!candidate) {
                hide(viewer, entry, player);
            }
        }
    }

    /**
     * Compares the wanted state with the entry's viewer set and calls at most one handler
     * callback.
     */
    private void consider(Viewer<T> viewer, Entry<T> entry, Location location) {
        if (this.handler == null) {
            return;
        }
        Player player = viewer.player;
        boolean viewing = entry.viewers.contains(viewer.id);
        World world = location.getWorld();
        boolean inRange = !entry.removed && world != null && world.getUID().equals(entry.world)
                && entry.distanceSquared(location.getX(), location.getY(), location.getZ()) <= entry.distance * entry.distance;
        boolean blockedByDeath = viewer.dead && this.settings.forgetOnDeath;
        Predicate<Player> filter = this.settings.viewerFilter;
        boolean visible;
        try {
            // The filter and canSee are only asked when the object is in the same world, within
            // range, and death does not block it.
            visible = inRange && !blockedByDeath
                    && (filter == null || filter.test(player))
                    && this.handler.canSee(entry.object, player);
        } catch (RuntimeException ex) {
            this.plugin.getLogger().error("Could not check whether " + player.getName() + " can see " + entry.object, ex);
            // On failure the current state is kept, so an error neither shows nor hides the
            // object.
            visible = viewing;
        }
        if (visible && !viewing) {
            // Deferred shows are not remembered; the check at the settle deadline tick shows them.
            if (this.settings.deferShowsWhileSettling && viewer.tick < viewer.settleAt) {
                return;
            }
            // The add result guards show, so two concurrent considerations for the same pair call
            // show only once.
            if (entry.viewers.add(viewer.id)) {
                viewer.visible.add(entry);
                safely(() -> this.handler.show(entry.object, player), "show", player);
            }
        } else if (!visible && viewing) {
            hide(viewer, entry, player);
        } else if (!visible && inRange) {
            safely(() -> this.handler.hiddenNearby(entry.object, player), "hidden nearby", player);
        }
    }

    /**
     * The viewer side is always cleared, but hide is only called if the entry still listed the
     * viewer, so a pair already dropped by forget or untrack gets no hide.
     */
    private void hide(Viewer<T> viewer, Entry<T> entry, Player player) {
        viewer.visible.remove(entry);
        if (entry.viewers.remove(viewer.id)) {
            safely(() -> this.handler.hide(entry.object, player), "hide", player);
        }
    }

    /**
     * Logs and swallows a RuntimeException so one failing callback does not stop the rest of a
     * tick or loop; the player name is added when known.
     */
    private void safely(Runnable action, String what, Player player) {
        try {
            action.run();
        } catch (RuntimeException ex) {
            this.plugin.getLogger().error("The viewer " + what + " failed" + (player == null ? "" : " for " + player.getName()), ex);
        }
    }

    /**
     * Serialized per entry, and a no-op after untrack has marked it removed. Without force, a move
     * inside the same cell and world only updates coordinates.
     */
    private void place(Entry<T> entry, World world, double x, double y, double z, boolean force) {
        if (world == null) {
            return;
        }
        synchronized (entry) {
            if (entry.removed) {
                return;
            }
            UUID worldId = world.getUID();
            int radius = cellRadius(entry.distance);
            boolean wide = radius > this.settings.maxCoverageRadius;
            int cx = cell(x);
            int cz = cell(z);
            // Requires that the entry was indexed before, so the first placement always builds its
            // cells.
            boolean sameCells = !force && entry.indexed && worldId.equals(entry.world)
                    && cx == entry.cellX && cz == entry.cellZ;
            entry.x = x;
            entry.y = y;
            entry.z = z;
            // The coordinates are stored before this return so distance checks use the new
            // position even when the cells stay the same.
            if (sameCells) {
                return;
            }
            UUID oldWorld = entry.world;
            boolean oldWide = entry.wide;
            int oldX = entry.cellX;
            int oldZ = entry.cellZ;
            int oldRadius = entry.radius;
            boolean wasIndexed = entry.indexed;
            WorldCells<Entry<T>> target = this.objectCells.computeIfAbsent(worldId, ignored -> new WorldCells<>());
            // New cells are added before old ones are removed, so an object never vanishes from a
            // cell it covers both before and after the move.
            if (wide) {
                target.wide.add(entry);
            } else {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        int tx = cx + dx;
                        int tz = cz + dz;
                        // Skips cells already in the old square. With radius 1, moving from cell
                        // (0,0) to (1,0) adds only the three cells at x 2 and later removes only
                        // the three at x -1.
                        if (wasIndexed && !oldWide && worldId.equals(oldWorld)
                                && Math.abs(tx - oldX) <= oldRadius && Math.abs(tz - oldZ) <= oldRadius) {
                            continue;
                        }
                        target.add(key(tx, tz), entry);
                    }
                }
            }
            // Nothing to remove on the first placement, since the old fields hold no real
            // position.
            if (wasIndexed) {
                WorldCells<Entry<T>> previous = this.objectCells.get(oldWorld);
                if (previous != null) {
                    if (oldWide) {
                        // A wide entry staying wide in the same world keeps its place in the wide
                        // set; the add above did nothing new.
                        if (!wide || !worldId.equals(oldWorld)) {
                            previous.wide.remove(entry);
                        }
                    } else {
                        for (int dx = -oldRadius; dx <= oldRadius; dx++) {
                            for (int dz = -oldRadius; dz <= oldRadius; dz++) {
                                int tx = oldX + dx;
                                int tz = oldZ + dz;
                                // Mirrors the skip above: cells still inside the new square are
                                // kept.
                                if (!wide && worldId.equals(oldWorld)
                                        && Math.abs(tx - cx) <= radius && Math.abs(tz - cz) <= radius) {
                                    continue;
                                }
                                previous.remove(key(tx, tz), entry);
                            }
                        }
                    }
                }
            }
            entry.world = worldId;
            entry.cellX = cx;
            entry.cellZ = cz;
            entry.radius = radius;
            entry.wide = wide;
            entry.indexed = true;
        }
    }

    /**
     * Called under the entry lock from untrack. The flag is cleared before the lookup so a missing
     * world map still leaves the entry marked unindexed.
     */
    private void unindex(Entry<T> entry) {
        if (!entry.indexed) {
            return;
        }
        WorldCells<Entry<T>> cells = this.objectCells.get(entry.world);
        entry.indexed = false;
        if (cells == null) {
            return;
        }
        if (entry.wide) {
            cells.wide.remove(entry);
            return;
        }
        for (int dx = -entry.radius; dx <= entry.radius; dx++) {
            for (int dz = -entry.radius; dz <= entry.radius; dz++) {
                cells.remove(key(entry.cellX + dx, entry.cellZ + dz), entry);
            }
        }
    }

    /**
     * Viewers occupy one cell; the grid is only rewritten when the cell or world changed, while
     * the exact coordinates are updated on every call.
     */
    private void indexViewer(Viewer<T> viewer, UUID world, double x, double y, double z) {
        int cx = cell(x);
        int cz = cell(z);
        boolean moved = !viewer.located || !world.equals(viewer.worldId) || cx != viewer.cellX || cz != viewer.cellZ;
        if (moved) {
            if (viewer.located) {
                WorldCells<Viewer<T>> old = this.viewerCells.get(viewer.worldId);
                if (old != null) {
                    old.remove(key(viewer.cellX, viewer.cellZ), viewer);
                }
            }
            this.viewerCells.computeIfAbsent(world, ignored -> new WorldCells<>()).add(key(cx, cz), viewer);
            viewer.worldId = world;
            viewer.cellX = cx;
            viewer.cellZ = cz;
        }
        // These coordinates are what distance checks and the next tick's jump test use.
        viewer.x = x;
        viewer.y = y;
        viewer.z = z;
        viewer.located = true;
    }

    private void unindexViewer(Viewer<T> viewer) {
        if (!viewer.located) {
            return;
        }
        WorldCells<Viewer<T>> cells = this.viewerCells.get(viewer.worldId);
        if (cells != null) {
            cells.remove(key(viewer.cellX, viewer.cellZ), viewer);
        }
        viewer.located = false;
    }

    /**
     * Floors before shifting so negative coordinates go to the right cell: 35.7 gives 35 >> 4 = 2,
     * and -0.5 gives -1 >> 4 = -1, not 0.
     */
    private static int cell(double coordinate) {
        return ((int) Math.floor(coordinate)) >> CELL_SHIFT;
    }

    /**
     * Number of cells needed on each side to cover a range: 20 gives ceil(1.25) = 2, 0 gives 0,
     * and negative ranges are treated as 0.
     */
    private static int cellRadius(double range) {
        return (int) Math.ceil(Math.max(0.0D, range) / (1 << CELL_SHIFT));
    }

    // Packs the cell x into the high and the cell z into the low 32 bits.
    private static long key(int x, int z) {
        // The mask keeps a negative z from sign-extending into the x bits; key(1, -1) is
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Holds one tracked object's position, view distance and the ids of players currently shown
     * it.
     */
    private static final class Entry<T> {

        private final T object;
        private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
        private volatile UUID world;
        private volatile double x;
        private volatile double y;
        private volatile double z;
        private volatile double distance;
        private volatile boolean removed;
        /**
         * Describe the cells the entry currently occupies; they are only changed under the entry
         * lock, in place and unindex.
         */
        private boolean indexed;
        private boolean wide;
        private int cellX;
        private int cellZ;
        private int radius;

        private Entry(T object) {
            this.object = object;
        }

        private double distanceSquared(double ox, double oy, double oz) {
            double dx = this.x - ox;
            double dy = this.y - oy;
            double dz = this.z - oz;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Holds one online player's last indexed position, tick counter, settle deadline and the
     * entries currently shown to them.
     */
    private static final class Viewer<T> {

        private final UUID id;
        private final Player player;
        /**
         * Reused buffer passed to Player.getLocation so each tick and check avoids allocating a
         * Location.
         */
        private final Location scratch = new Location(null, 0.0D, 0.0D, 0.0D);
        private final Set<Entry<T>> visible = ConcurrentHashMap.newKeySet();
        private volatile Task task;
        private volatile World world;
        private volatile UUID worldId;
        private volatile double x;
        private volatile double y;
        private volatile double z;
        private volatile boolean located;
        /**
         * The viewer is settling while tick < settleAt.
         */
        private volatile long tick;
        private volatile long settleAt;
        private volatile boolean dead;
        private volatile boolean dirty;
        private int cellX;
        private int cellZ;

        private Viewer(UUID id, Player player) {
            this.id = id;
            this.player = player;
        }

        private double distanceSquared(double ox, double oy, double oz) {
            double dx = this.x - ox;
            double dy = this.y - oy;
            double dz = this.z - oz;
            return dx * dx + dy * dy + dz * dz;
        }

        private void cancel() {
            Task current = this.task;
            if (current != null) {
                current.cancel();
            }
        }
    }

    /**
     * One world's grid: cell key to members, plus a wide set that every lookup checks in full.
     */
    private static final class WorldCells<V> {

        private final ConcurrentHashMap<Long, Set<V>> cells = new ConcurrentHashMap<>();
        private final Set<V> wide = ConcurrentHashMap.newKeySet();

        private void add(long key, V value) {
            // Creates the cell's set on first use inside compute, so concurrent adds to a new cell
            // share one set.
            this.cells.compute(key, (ignored, set) -> {
                Set<V> used = set == null ? ConcurrentHashMap.newKeySet() : set;
                used.add(value);
                return used;
            });
        }

        private void remove(long key, V value) {
            this.cells.computeIfPresent(key, (ignored, set) -> {
                set.remove(value);
                // Returning null removes an emptied cell from the map, so the grid only holds
                // occupied cells.
                return set.isEmpty() ? null : set;
            });
        }
    }

    /**
     * All handlers run at MONITOR priority, after other plugins have handled the event.
     */
    private final class TrackerListener implements Listener {

        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(PlayerJoinEvent event) {
            join(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            // A null expected value removes whatever viewer is current for this id.
            leave(event.getPlayer().getUniqueId(), null);
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onDeath(PlayerDeathEvent event) {
            Player player = event.getEntity();
            Viewer<T> viewer = viewers.get(player.getUniqueId());
            if (viewer != null) {
                died(viewer, player);
            }
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onTeleport(PlayerTeleportEvent event) {
            // Cancelled teleports are ignored; a real one starts settling without forgetting
            // anything.
            settle(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onWorldChange(PlayerChangedWorldEvent event) {
            Viewer<T> viewer = viewers.get(event.getPlayer().getUniqueId());
            if (viewer != null) {
                // Only marks the viewer so the next tick runs a check; that tick also sees the new
                // world itself and resets.
                viewer.dirty = true;
            }
        }
    }
}
