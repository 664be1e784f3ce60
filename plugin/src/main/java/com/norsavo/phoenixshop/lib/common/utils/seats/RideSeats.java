package com.norsavo.phoenixshop.lib.common.utils.seats;

import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Mounts players on display entities that act as seats and moves them along.
 *
 * <p>The seat carrying the rider is the authority, all movement goes through
 * it.
 *
 * <p>Calls are thread agnostic: the work is routed to the right region or
 * the main thread through {@link ServerScheduler}.
 */
public final class RideSeats {

    private static final long STOP_WAIT_MILLIS = 1_000L;

    /**
     * Where to put the rider when a seat goes away.
     */
    public enum Drop {
        /** Leave the rider where they are. */
        NONE,
        /** Put the rider on the seat's ground location. */
        GROUND,
        /** Put the rider on a standable spot around the seat's ground. */
        SAFE_SPOT
    }

    /**
     * Why a seat closed.
     */
    public enum Reason {
        /** The rider got off the seat or left the server. */
        DISMOUNTED,
        /** The seat's entity became invalid or its {@link Options#stillValid} check turned false. */
        INVALID,
        /** The seat was moved too far for one step to be safe. */
        JUMPED,
        /** The seat could not be moved. */
        FAILED,
        /** The seat's entity was retired before the rider left. */
        RETIRED,
        /** The caller closed the seat. */
        CLOSED,
        /** The plugin is shutting down. */
        STOPPED
    }

    /**
     * The knobs for a mount.
     */
    public static final class Options {

        private long watchPeriod = 5L;
        private double maxJump = 12.0D;
        private int teleportDuration = 2;
        private Drop dropOnLeave = Drop.SAFE_SPOT;
        private Consumer<ItemDisplay> customizer;
        private Predicate<Seat> stillValid;
        private Consumer<Seat> closed;

        /**
         * The ticks between two checks that the rider still sits on the seat
         * and the seat is still valid. Clamped to at least one tick.
         *
         * @param ticks the period
         * @return this options, for chaining
         */
        public Options watchPeriod(long ticks) {
            // Held at one tick at least, since the repeating watch task needs a positive period.
            this.watchPeriod = Math.max(1L, ticks);
            return this;
        }

        /**
         * The farthest jump one step may be, in blocks. Anything more closes
         * the seat instead of flying the rider across the world. Zero
         * disables the cap.
         *
         * @param blocks the cap
         * @return this options, for chaining
         */
        public Options maxJump(double blocks) {
            this.maxJump = Math.max(0.0D, blocks);
            return this;
        }

        /**
         * The interpolation duration a display entity animates a teleport
         * over, in ticks. Clamped to at least zero.
         *
         * @param ticks the duration
         * @return this options, for chaining
         */
        public Options teleportDuration(int ticks) {
            this.teleportDuration = Math.max(0, ticks);
            return this;
        }

        /**
         * Where the rider is put when they get off or the seat turns invalid.
         *
         * @param dropOnLeave the behavior, null for none
         * @return this options, for chaining
         */
        public Options dropOnLeave(Drop dropOnLeave) {
            this.dropOnLeave = dropOnLeave == null ? Drop.NONE : dropOnLeave;
            return this;
        }

        /**
         * Runs once on the seat's thread before it gets on a rider.
         *
         * @param customizer gives the entity its item and transformation
         * @return this options, for chaining
         */
        public Options customizer(Consumer<ItemDisplay> customizer) {
            this.customizer = customizer;
            return this;
        }

        /**
         * Checked on each watch tick while the rider stays. Return false to
         * drop the rider off, it is only called for an open seat.
         *
         * @param stillValid the check
         * @return this options, for chaining
         */
        public Options stillValid(Predicate<Seat> stillValid) {
            this.stillValid = stillValid;
            return this;
        }

        /**
         * Runs once when the seat closes, whatever the reason was.
         *
         * @param closed the callback
         * @return this options, for chaining
         */
        public Options closed(Consumer<Seat> closed) {
            this.closed = closed;
            return this;
        }
    }

    /**
     * A live mount between a rider and a display entity.
     */
    public final class Seat {

        private final UUID rider;
        private final String owner;
        private final Options options;

        private volatile Location at;
        private volatile Location ground;
        private volatile ItemDisplay entity;
        private volatile Task watch;
        private volatile boolean inFlight;
        private volatile Location pending;
        private volatile Location pendingGround;
        private volatile boolean open = true;
        private volatile Reason reason;

        private Seat(final UUID rider, final String owner, final Location at, final Location ground,
                     final Options options) {
            this.rider = rider;
            this.owner = owner;
            this.at = at.clone();
            this.ground = ground == null ? at.clone() : ground.clone();
            this.options = options;
        }

        /**
         * The rider.
         *
         * @return the rider
         */
        public UUID getRider() {
            return rider;
        }

        /**
         * The owner tag carried by the entity, empty when untagged.
         *
         * @return the owner tag, never null
         */
        public String getOwner() {
            return owner;
        }

        /**
         * The entity, null before it finished spawning.
         *
         * @return the entity or null
         */
        public ItemDisplay getEntity() {
            return entity;
        }

        /**
         * The last known seat location.
         *
         * @return the location
         */
        public Location getLocation() {
            return at.clone();
        }

        /**
         * The last known ground this should fall back to.
         *
         * @return the ground
         */
        public Location getGround() {
            return ground.clone();
        }

        public boolean isOpen() {
            return open;
        }

        /**
         * Why the seat closed, null while it is open.
         *
         * @return the reason or null
         */
        public Reason getReason() {
            return reason;
        }

        /**
         * Updates the fallback ground, does not move the rider.
         *
         * @param ground the new ground
         */
        public void setGround(Location ground) {
            if (ground != null) {
                this.ground = ground.clone();
            }
        }

        /**
         * Moves the seat to the next position of the ride.
         *
         * @param at     the new seat location
         * @param ground the new ground, null keeps the current one
         */
        public void move(Location at, Location ground) {
            // The entity is read once, so the check and the scheduling use the same instance.
            final ItemDisplay entity = this.entity;

            if (entity == null || !open) {
                return;
            }

            // Copies are taken so the caller can reuse its Location objects after this returns.
            final Location target = at.clone();
            final Location base = ground == null ? null : ground.clone();

            scheduler().execute(entity, () -> follow(this, target, base));
        }

        /**
         * Closes the seat, for example when its owner vanished.
         *
         * @param dropOnLeave where to put the rider, null leaves them
         */
        public void close(Drop dropOnLeave) {
            final ItemDisplay entity = this.entity;

            // Without an entity there is nothing to schedule against, so the seat is finished on
            // the calling thread.
            if (entity == null) {
                finish(this, Reason.CLOSED, dropOnLeave);
                return;
            }

            scheduler().execute(entity, () -> finish(this, Reason.CLOSED, dropOnLeave));
        }
    }

    private static final int[][] AROUND = {
        {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}
    };

    /**
     * The Paper call that keeps passengers, null where it is missing. Takes
     * the varargs as one array.
     */
    private static final Method TELEPORT;
    private static final Method TELEPORT_ASYNC;
    private static final Object FLAGS;

    /**
     * The call that hands the entity to its setup before anything can tick
     * it, null where it is missing, which gets a plain spawn instead.
     */
    private static final Method SPAWN_WITH;

    /**
     * The interpolation duration setter, null where it is missing.
     */
    private static final Method TELEPORT_DURATION;

    static {
        Method sync = null;
        Method async = null;
        Object flags = null;

        try {
            final Class<?> teleportFlag = Class.forName("io.papermc.paper.entity.TeleportFlag");
            // The nested EntityState enum holds RETAIN_PASSENGERS; any missing class, field or
            // method here leaves all three teleport handles null together, so FLAGS is never set
            // without TELEPORT.
            final Class<?> teleportState = Class.forName("io.papermc.paper.entity.TeleportFlag$EntityState");
            // The flags parameter is a varargs array, so reflection must look it up and pass it as
            // one array of exactly this component type.
            final Object array = Array.newInstance(teleportFlag, 1);

            Array.set(array, 0, teleportState.getField("RETAIN_PASSENGERS").get(null));

            sync = Entity.class.getMethod("teleport", Location.class, PlayerTeleportEvent.TeleportCause.class,
                array.getClass());
            flags = array;

            // The async variant is looked up on its own so a server with only the sync call still
            // keeps TELEPORT and FLAGS.
            try {
                async = Entity.class.getMethod("teleportAsync", Location.class,
                    PlayerTeleportEvent.TeleportCause.class, array.getClass());
            } catch (final NoSuchMethodException ignored) {
                async = null;
            }
        } catch (final ReflectiveOperationException | LinkageError ignored) {
            sync = null;
            async = null;
            flags = null;
        }

        TELEPORT = sync;
        TELEPORT_ASYNC = async;
        FLAGS = flags;
        SPAWN_WITH = find(World.class, "spawn", Location.class, Class.class, Consumer.class);
        TELEPORT_DURATION = find(ItemDisplay.class, "setTeleportDuration", int.class);
    }

    private final ServerPlugin plugin;
    private final NamespacedKey key;

    private final Map<UUID, Seat> byEntity = new ConcurrentHashMap<>();
    private final Map<UUID, Seat> byRider = new ConcurrentHashMap<>();
    private final Listener listener = new SeatListener();

    /**
     * Builds the mounts, writing the owner tag under the given key.
     *
     * @param plugin the plugin
     * @param key    the persistent data key of the owner tag
     */
    public RideSeats(ServerPlugin plugin, NamespacedKey key) {
        this.plugin = plugin;
        this.key = key;
    }

    /**
     * Starts listening to the events a seat needs to stay valid.
     */
    public void start() {
        // Unregistering first makes a repeated start register the listener only once.
        HandlerList.unregisterAll(listener);
        Bukkit.getPluginManager().registerEvents(listener, plugin.getOriginal());

        sweep();
    }

    /**
     * Removes every seat, so no rider is ever left on an invisible entity.
     *
     * @param wait whether to wait for the removals to complete
     */
    public void stop(final boolean wait) {
        HandlerList.unregisterAll(listener);

        final List<CompletableFuture<Boolean>> pending = new ArrayList<>();

        // Copies the values first because finish removes entries from byRider while this loop
        // runs.
        for (final Seat seat : new ArrayList<>(byRider.values())) {
            final ItemDisplay entity = seat.entity;

            // On Folia an entity owned by another region must be finished on its own thread;
            // elsewhere, or when owned here, it finishes right away.
            if (entity != null && scheduler().isFolia() && !scheduler().isOwnedByCurrentThread(entity)) {
                pending.add(scheduler().supply(entity, () -> {
                    finish(seat, Reason.STOPPED, Drop.NONE);
                    return true;
                }, false));
                continue;
            }

            finish(seat, Reason.STOPPED, Drop.NONE);
        }

        // Waits at most STOP_WAIT_MILLIS overall; seats still pending after that are only logged.
        if (!pending.isEmpty() && wait) {
            try {
                CompletableFuture
                    .allOf(pending.toArray(new CompletableFuture[0]))
                    .get(STOP_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException exception) {
                // The interrupt flag is restored so the shutting-down caller still sees it.
                Thread.currentThread().interrupt();
            } catch (final ExecutionException | TimeoutException exception) {
                plugin.getLogger().warn("Some seats were not removed before shutdown: " + exception);
            }
        }
    }

    /**
     * Whether this server can move a rider between separate regions.
     *
     * @return true when this server can move a rider between separate regions
     */
    public boolean isSupported() {
        // Off Folia the passenger-keeping teleport is optional, because remount handles moves on a
        // single thread.
        if (scheduler().isFolia()) {
            return TELEPORT_ASYNC != null && FLAGS != null;
        }

        return true;
    }

    /**
     * The key under which seats store their owner tag.
     *
     * @return the key
     */
    public NamespacedKey getKey() {
        return key;
    }

    /**
     * The open seats.
     *
     * @return the open seats
     */
    public Collection<Seat> seats() {
        return Collections.unmodifiableCollection(byRider.values());
    }

    /**
     * The seat of a rider.
     *
     * @param rider the rider
     * @return the seat or null
     */
    public Seat seatOf(final Player rider) {
        return byRider.get(rider.getUniqueId());
    }

    /**
     * The seat behind an entity.
     *
     * @param seat the entity
     * @return the seat or null
     */
    public Seat seatOf(final Entity seat) {
        return byEntity.get(seat.getUniqueId());
    }

    /**
     * Whether an entity is a seat this library spawned.
     *
     * @param entity the entity
     * @return true when the entity is a seat this library spawned
     */
    public boolean isSeat(final Entity entity) {
        return entity instanceof ItemDisplay
            && entity.getPersistentDataContainer().has(key, PersistentDataType.STRING);
    }

    /**
     * The owner tag of an entity, null when it is not a seat.
     *
     * @param entity the entity
     * @return the owner tag or null
     */
    public String ownerOf(final Entity entity) {
        return entity == null ? null : entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * Spawns a seat at a position and puts the rider onto it.
     *
     * @param rider   the rider
     * @param at      the seat position
     * @param ground  the ground to fall back to
     * @param owner   the owner tag, empty for none
     * @param options the options, null for the defaults
     * @return the seat, completed with null when the rider could not be
     * seated
     */
    public CompletableFuture<Seat> mount(final Player rider, final Location at, final Location ground,
                                         final String owner, final Options options) {
        final CompletableFuture<Seat> result = new CompletableFuture<>();
        final Options used = options == null ? new Options() : options;

        if (at == null || at.getWorld() == null || !isSupported() || rider.isInsideVehicle()) {
            result.complete(null);
            return result;
        }

        final Seat seat = new Seat(rider.getUniqueId(), owner == null ? "" : owner, at, ground, used);

        // Claims the rider before any entity exists, so two concurrent mounts for one rider cannot
        // both spawn a seat; the loser completes with null.
        if (byRider.putIfAbsent(seat.rider, seat) != null) {
            result.complete(null);
            return result;
        }

        // Spawning runs on the thread owning the seat location, not the rider, which is why place
        // rechecks rider ownership itself.
        scheduler().execute(seat.at, () -> {
            try {
                result.complete(place(seat, rider) ? seat : null);
            } catch (final RuntimeException exception) {
                result.complete(null);
                plugin.getLogger().error("Could not seat " + rider.getName(), exception);
            }
        });

        return result;
    }

    /**
     * Runs a full pass over the players and removes seats they ride that
     * this instance does not track. It catches leftovers a per-location
     * event missed.
     */
    public void sweep() {
        scheduler().forEachPlayer(player -> {
            final Entity vehicle = player.getVehicle();

            // Only tagged display entities this instance does not track are removed; tracked seats
            // and other vehicles are left alone.
            if (vehicle == null || !isSeat(vehicle) || byEntity.containsKey(vehicle.getUniqueId())) {
                return;
            }

            vehicle.eject();
            vehicle.remove();
        });
    }

    private boolean place(final Seat seat, final Player rider) {
        final Location at = seat.at;
        final World world = at.getWorld();

        // The registration may have been removed or replaced while this task waited, for example
        // by a quit or stop, so a stale seat must not spawn.
        if (byRider.get(seat.rider) != seat) {
            return false;
        }

        // The chunk index is the block coordinate shifted by four, so block -1 maps to chunk -1
        // rather than 0. The rider must be owned by this thread too, since addPassenger touches
        // both entities.
        if (world == null || !world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)
            || !rider.isOnline() || !scheduler().isOwnedByCurrentThread(rider) || rider.isInsideVehicle()) {
            byRider.remove(seat.rider, seat);
            return false;
        }

        ItemDisplay display = null;

        try {
            display = spawn(world, at, seat);

            // On failure the seat was never published in byEntity or given a watch task, so
            // removing the entity and the rider claim is the whole cleanup.
            if (!display.isValid() || !display.addPassenger(rider)) {
                display.remove();
                byRider.remove(seat.rider, seat);
                return false;
            }

            // The entity is published before the watch is scheduled so watch and close can find it
            // on their first run.
            seat.entity = display;
            byEntity.put(display.getUniqueId(), seat);

            // The retired callback runs when the entity's scheduler drops the task because the
            // entity went away, so the rider is still released then.
            seat.watch = scheduler().scheduleSync(display, () -> watch(seat),
                () -> retired(seat), seat.options.watchPeriod, seat.options.watchPeriod);
            return true;
        } catch (final RuntimeException exception) {
            plugin.getLogger().warn("Could not seat " + rider.getName() + ": " + exception);

            if (display != null) {
                byEntity.remove(display.getUniqueId());
                display.eject();
                display.remove();
            }

            seat.entity = null;
            byRider.remove(seat.rider, seat);
            return false;
        }
    }

    private ItemDisplay spawn(final World world, final Location at, final Seat seat) {
        // The owner tag is set inside the setup so the entity is recognisable as a seat from the
        // moment it exists, even if a load sweep sees it.
        final Consumer<ItemDisplay> setup = display -> configure(display, seat);

        if (SPAWN_WITH != null) {
            try {
                return (ItemDisplay) SPAWN_WITH.invoke(world, at, ItemDisplay.class, setup);
            } catch (final ReflectiveOperationException exception) {
                plugin.getLogger().warn("Could not spawn a seat with setup, spawning it first: " + exception);
            }
        }

        // Reached when SPAWN_WITH is missing or its call threw a reflective error; the entity can
        // then exist briefly without the tag or settings.
        return spawnThenConfigure(world, at, setup);
    }

    private static ItemDisplay spawnThenConfigure(final World world, final Location at,
                                                  final Consumer<ItemDisplay> setup) {
        final ItemDisplay display = world.spawn(at, ItemDisplay.class);

        setup.accept(display);
        return display;
    }

    private void configure(final ItemDisplay display, final Seat seat) {
        // Not persistent, so a seat is never saved with the chunk; the tag-based cleanup catches
        // any that still survive.
        display.setPersistent(false);
        display.setInvulnerable(true);
        display.setGravity(false);
        display.getPersistentDataContainer().set(key, PersistentDataType.STRING, seat.owner);

        // A duration of zero is skipped, keeping the entity's default instead of writing zero.
        if (TELEPORT_DURATION != null && seat.options.teleportDuration > 0) {
            try {
                TELEPORT_DURATION.invoke(display, seat.options.teleportDuration);
            } catch (final ReflectiveOperationException exception) {
                plugin.getLogger().warn("Could not set the seat teleport duration: " + exception);
            }
        }

        if (seat.options.customizer != null) {
            seat.options.customizer.accept(display);
        }
    }

    private void follow(final Seat seat, final Location target, final Location ground) {
        final ItemDisplay entity = seat.entity;

        if (entity == null || !seat.open || !entity.isValid()) {
            return;
        }

        final Location current = seat.at;
        final double maxJump = seat.options.maxJump;

        // Both sides are squared so no square root is taken: with the default cap of 12, a step
        // longer than 144 squared blocks closes the seat. A world change always closes it,
        // whatever the cap.
        if (current.getWorld() != target.getWorld() || (maxJump > 0.0D
            && current.distanceSquared(target) > maxJump * maxJump)) {
            finish(seat, Reason.JUMPED, Drop.SAFE_SPOT);
            return;
        }

        if (scheduler().isFolia()) {
            // Only one async teleport runs at a time. Later targets overwrite each other, so only
            // the newest pending step is replayed when the current one completes.
            if (seat.inFlight) {
                seat.pending = target;
                seat.pendingGround = ground;
                return;
            }

            seat.inFlight = true;
            // The seat location is updated before the move finishes, so the next jump check
            // measures from the requested target.
            seat.at = target;

            if (ground != null) {
                seat.ground = ground;
            }

            teleportAsync(seat, entity, target);
            return;
        }

        seat.at = target;

        if (ground != null) {
            seat.ground = ground;
        }

        if (TELEPORT == null) {
            remount(entity, target);
            return;
        }

        try {
            // The reflective result is compared with Boolean.TRUE so a null or non-boolean result
            // counts as a failure.
            if (!Boolean.TRUE.equals(TELEPORT.invoke(entity, target, PlayerTeleportEvent.TeleportCause.PLUGIN, FLAGS))) {
                finish(seat, Reason.FAILED, Drop.SAFE_SPOT);
            }
        } catch (final ReflectiveOperationException | RuntimeException exception) {
            plugin.getLogger().warn("Could not move a seat: " + exception);
            finish(seat, Reason.FAILED, Drop.SAFE_SPOT);
        }
    }

    /**
     * Fallback without the passenger keeping teleport: takes the riders off,
     * moves the seat and puts them back on.
     *
     * @param seat the seat
     * @param to   the new position
     */
    private static void remount(final Entity seat, final Location to) {
        // The passengers are copied first because removing them changes the live list being read.
        final List<Entity> riders = new ArrayList<>(seat.getPassengers());

        for (final Entity rider : riders) {
            seat.removePassenger(rider);
        }

        seat.teleport(to);

        for (final Entity rider : riders) {
            seat.addPassenger(rider);
        }
    }

    private void teleportAsync(final Seat seat, final Entity entity, final Location target) {
        final CompletableFuture<Boolean> future;

        try {
            future = (CompletableFuture<Boolean>) TELEPORT_ASYNC.invoke(entity, target,
                PlayerTeleportEvent.TeleportCause.PLUGIN, FLAGS);
        } catch (final ReflectiveOperationException | RuntimeException exception) {
            // Cleared before closing so the flag never stays set after a failed start.
            seat.inFlight = false;
            plugin.getLogger().warn("Could not move a seat: " + exception);
            // Closing is posted to the entity's thread because the teleport machinery may not run
            // it there.
            scheduler().execute(entity, () -> finish(seat, Reason.FAILED, Drop.SAFE_SPOT));
            return;
        }

        // The completion may run on any thread, so everything touching the entity is posted back
        // to the entity's owner.
        future.whenComplete((moved, error) -> {
            seat.inFlight = false;

            final Location next = seat.pending;
            final Location nextGround = seat.pendingGround;

            seat.pending = null;
            seat.pendingGround = null;

            // A failure drops any pending step; finish closes the seat, so a later follow would
            // return early anyway.
            if (error != null || !Boolean.TRUE.equals(moved)) {
                scheduler().execute(entity, () -> finish(seat, Reason.FAILED, Drop.SAFE_SPOT));
                return;
            }

            if (next != null) {
                scheduler().execute(entity, () -> follow(seat, next, nextGround));
            }
        });
    }

    private void watch(final Seat seat) {
        final ItemDisplay entity = seat.entity;

        if (entity == null || !seat.open) {
            return;
        }

        final Player rider = Bukkit.getPlayer(seat.rider);
        final boolean riding = rider != null && entity.getPassengers().contains(rider);

        // Dismount is checked before validity, so a rider who left a dead entity is reported as
        // DISMOUNTED.
        if (!riding) {
            finish(seat, Reason.DISMOUNTED, seat.options.dropOnLeave);
            return;
        }

        if (!entity.isValid()) {
            finish(seat, Reason.INVALID, seat.options.dropOnLeave);
            return;
        }

        final Predicate<Seat> valid = seat.options.stillValid;

        if (valid != null) {
            boolean keep;

            try {
                keep = valid.test(seat);
            } catch (final RuntimeException exception) {
                plugin.getLogger().error("A seat check failed", exception);
                keep = false;
            }

            if (!keep) {
                finish(seat, Reason.INVALID, seat.options.dropOnLeave);
            }
        }
    }

    /**
     * The watch task of a retired seat, the rider must not keep floating on
     * a dead entity.
     *
     * @param seat the seat
     */
    private void retired(final Seat seat) {
        // Only the first closer proceeds. The entity is already gone here, so nothing is ejected,
        // and the rider always drops to the ground spot.
        if (!close(seat, Reason.RETIRED)) {
            return;
        }

        dropRider(seat, Drop.GROUND);
        notifyClosed(seat);
    }

    private void finish(final Seat seat, final Reason reason, final Drop dropOnLeave) {
        if (!close(seat, reason)) {
            return;
        }

        final ItemDisplay entity = seat.entity;

        // Ejecting first makes sure the rider is detached even if removal is deferred.
        if (entity != null) {
            entity.eject();
            entity.remove();
        }

        dropRider(seat, dropOnLeave);
        notifyClosed(seat);
    }

    /**
     * Marks a seat closed and drops it from the registrations, exactly once.
     *
     * <p> The watch task is cancelled from the outside and a cancel does not
     * stop an execution that is already running, so a seat can reach two
     * finishers. Exactly one of them owns the entity and tears it down. </p>
     *
     * @param seat   the seat
     * @param reason why the seat closed
     * @return true when this call closed the seat
     */
    private boolean close(final Seat seat, final Reason reason) {
        // The check and flip of open happen under the seat's lock, so exactly one caller returns
        // true and owns the teardown.
        synchronized (seat) {
            if (!seat.open) {
                return false;
            }

            seat.open = false;
            seat.reason = reason;
        }

        // Removal is by key and value, so it never deletes a newer seat registered for the same
        // rider or entity.
        byRider.remove(seat.rider, seat);

        final ItemDisplay entity = seat.entity;

        if (entity != null) {
            byEntity.remove(entity.getUniqueId(), seat);
        }

        final Task watch = seat.watch;

        if (watch != null) {
            watch.cancel();
        }

        return true;
    }

    private void notifyClosed(final Seat seat) {
        final Consumer<Seat> closed = seat.options.closed;

        if (closed == null) {
            return;
        }

        try {
            closed.accept(seat);
        } catch (final RuntimeException exception) {
            plugin.getLogger().error("A seat close callback failed", exception);
        }
    }

    private void dropRider(final Seat seat, final Drop dropOnLeave) {
        if (dropOnLeave == null || dropOnLeave == Drop.NONE) {
            return;
        }

        final Player player = Bukkit.getPlayer(seat.rider);

        if (player == null || !player.isOnline()) {
            return;
        }

        final Location ground = seat.ground;
        // The spot is chosen on the calling thread, before the hop to the player, while the seat
        // region may still be owned.
        final Location spot = dropOnLeave == Drop.SAFE_SPOT ? safeSpot(ground) : ground.clone();

        scheduler().execute(player, () -> {
            // Rechecked on the player's thread, because the rider may have quit or mounted
            // something else meanwhile.
            if (!player.isOnline() || player.isInsideVehicle()) {
                return;
            }

            final Location facing = player.getLocation();

            // The drop keeps the player's current view direction instead of resetting it.
            spot.setYaw(facing.getYaw());
            spot.setPitch(facing.getPitch());

            scheduler().teleport(player, spot);
        });
    }

    /**
     * A spot around the ground the rider can actually stand on. When none
     * exists the ground itself is the least bad answer.
     *
     * @param ground the ground
     * @return the spot
     */
    private Location safeSpot(final Location ground) {
        final World world = ground.getWorld();

        // Blocks may only be read by the thread owning that location; otherwise the ground itself
        // is returned unchanged.
        if (world == null || !scheduler().isOwnedByCurrentThread(ground)) {
            return ground.clone();
        }

        final int x = ground.getBlockX();
        final int y = ground.getBlockY();
        final int z = ground.getBlockZ();

        // Tries the ground column first, then its four side neighbours, and for each the levels
        // from the ground height up to two blocks above.
        for (final int[] offset : AROUND) {
            final int bx = x + offset[0];
            final int bz = z + offset[1];

            if (!world.isChunkLoaded(bx >> 4, bz >> 4)) {
                continue;
            }

            for (int dy = 0; dy <= 2; dy++) {
                final Block feet = world.getBlockAt(bx, y + dy, bz);

                // A spot needs two passable blocks for the body and a solid block under the feet;
                // it is returned centred on the block, such as x 10 giving 10.5.
                if (feet.isPassable() && feet.getRelative(BlockFace.UP).isPassable()
                    && feet.getRelative(BlockFace.DOWN).getType().isSolid()) {
                    return new Location(world, bx + 0.5D, y + dy, bz + 0.5D);
                }
            }
        }

        return ground.clone();
    }

    private ServerScheduler scheduler() {
        return plugin.getScheduler();
    }

    private static Method find(final Class<?> owner, final String name,
                               final Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (final NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Removes untracked seats when their entities load and closes the seat
     * of a rider who quits.
     */
    private final class SeatListener implements Listener {

        @EventHandler(priority = EventPriority.MONITOR)
        public void onEntitiesLoad(final EntitiesLoadEvent event) {
            for (final Entity entity : event.getEntities()) {
                if (!(entity instanceof ItemDisplay)) {
                    continue;
                }

                // Tracked seats are kept, so only leftovers from earlier runs or a missed stop are
                // removed when their chunk loads.
                if (byEntity.containsKey(entity.getUniqueId()) || !isSeat(entity)) {
                    continue;
                }

                entity.eject();
                entity.remove();
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(final PlayerQuitEvent event) {
            final Seat seat = byRider.get(event.getPlayer().getUniqueId());

            if (seat == null) {
                return;
            }

            final ItemDisplay entity = seat.entity;

            // A quit is handled on the player's thread, which under Folia may not own the seat
            // entity, so the close is posted to the entity's thread.
            if (entity != null && scheduler().isFolia() && !scheduler().isOwnedByCurrentThread(entity)) {
                scheduler().execute(entity, () -> finish(seat, Reason.DISMOUNTED, Drop.NONE));
                return;
            }

            finish(seat, Reason.DISMOUNTED, Drop.NONE);
        }
    }
}
