package com.norsavo.phoenixshop.sdk.platforms.server.components;

import com.norsavo.phoenixshop.sdk.api.scheduler.Scheduler;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.ServerUtilities;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.ServerImplementation;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.TaskImplementation;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.bukkit.BukkitServer;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.folia.FoliaServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ServerScheduler implements Scheduler {
    private final ServerPlugin plugin;
    private final ServerImplementation implementation;
    private final boolean folia;

    public ServerScheduler(ServerPlugin plugin) {
        this.plugin = plugin;
        // The Folia flag is read once here, and the entity and teleport helpers branch on it. The
        // runAsync(Entity) overloads and callSyncMethod query ServerUtilities again on every call.
        this.folia = ServerUtilities.isFoliaServer();
        this.implementation = createSchedulerImplementation(plugin);
    }

    /**
     * Folia is chosen only when the plugin declares support, the server reports Folia and the
     * region method resolves; any other case gets the Bukkit implementation.
     */
    private ServerImplementation createSchedulerImplementation(ServerPlugin plugin) {
        try {
            // Only use FoliaServer when the server actually exposes the Folia region API.
            if (plugin.isFoliaSupported() && ServerUtilities.isFoliaServer()) {
                try {
                    // This lookup is only a probe, and its result is discarded. A
                    // NoSuchMethodException drops through to the Bukkit implementation instead of
                    // failing construction.
                    Server.class.getMethod("isOwnedByCurrentRegion", Location.class);
                    return FoliaServer.class.asSubclass(ServerImplementation.class)
                            .getConstructor(Plugin.class)
                            .newInstance(plugin.getOriginal());
                } catch (NoSuchMethodException ignored) {
                    // Fall back to Bukkit scheduler if Folia APIs are not present.
                }
            }

            return BukkitServer.class.asSubclass(ServerImplementation.class)
                    .getConstructor(Plugin.class)
                    .newInstance(plugin.getOriginal());
        } catch (Throwable ex) {
            // Any other failure, including a constructor that throws, aborts construction of the
            // scheduler instead of leaving it without an implementation.
            throw new RuntimeException("Failed to initialize scheduler", ex);
        }
    }

    @Override
    public Task runSync(Runnable task) {
        return new ServerTask(implementation.global().run(task));
    }

    @Override
    public Task runSync(Runnable task, long delay) {
        // Delays and periods are raised to at least one tick, so 0 or a negative value behaves as
        // 1; a delay of 0 never runs in the current tick.
        return new ServerTask(implementation.global().runDelayed(task, Math.max(delay, 1L)));
    }

    @Override
    public Task scheduleSync(Runnable task, long delay, long period) {
        // Both delay and period are clamped separately: scheduleSync(task, 0, 0) starts one tick
        // later and then repeats every tick.
        return new ServerTask(implementation.global().runAtFixedRate(task, Math.max(delay, 1L), Math.max(period, 1L)));
    }

    /**
     * Runs a task on the thread owning {@code loc}: that location's region on Folia, the
     * main thread otherwise.
     */
    public Task runSync(Location loc, Runnable task) {
        return new ServerTask(implementation.region(loc).run(task));
    }

    /** {@link #runSync(Location, Runnable)} after a delay (in server ticks). */
    public Task runSync(Location loc, Runnable task, long delay) {
        return new ServerTask(implementation.region(loc).runDelayed(task, Math.max(delay, 1L)));
    }

    /** {@link #runSync(Location, Runnable)} repeating every {@code period} ticks. */
    public Task scheduleSync(Location loc, Runnable task, long delay, long period) {
        return new ServerTask(implementation.region(loc).runAtFixedRate(task, Math.max(delay, 1L), Math.max(period, 1L)));
    }

    /**
     * Runs a task on the thread owning {@code chunk}: that chunk's region on Folia, the
     * main thread otherwise.
     */
    public Task runSync(Chunk chunk, Runnable task) {
        return new ServerTask(implementation.region(chunk).run(task));
    }

    /** {@link #runSync(Chunk, Runnable)} after a delay (in server ticks). */
    public Task runSync(Chunk chunk, Runnable task, long delay) {
        return new ServerTask(implementation.region(chunk).runDelayed(task, Math.max(delay, 1L)));
    }

    /** {@link #runSync(Chunk, Runnable)} repeating every {@code period} ticks. */
    public Task scheduleSync(Chunk chunk, Runnable task, long delay, long period) {
        return new ServerTask(implementation.region(chunk).runAtFixedRate(task, Math.max(delay, 1L), Math.max(period, 1L)));
    }

    /**
     * Runs a task on the thread owning {@code block}: its region on Folia, the main thread
     * otherwise.
     */
    public Task runSync(Block block, Runnable task) {
        return new ServerTask(implementation.region(block).run(task));
    }

    /** {@link #runSync(Block, Runnable)} after a delay (in server ticks). */
    public Task runSync(Block block, Runnable task, long delay) {
        return new ServerTask(implementation.region(block).runDelayed(task, Math.max(delay, 1L)));
    }

    /** {@link #runSync(Block, Runnable)} repeating every {@code period} ticks. */
    public Task scheduleSync(Block block, Runnable task, long delay, long period) {
        return new ServerTask(implementation.region(block).runAtFixedRate(task, Math.max(delay, 1L), Math.max(period, 1L)));
    }

    /** Runs a task on the thread owning {@code entity}; the entity-scheduler wrapper. */
    public Task runSync(Entity entity, Runnable task) {
        return new ServerTask(implementation.entity(entity).run(task));
    }

    /** {@link #runSync(Entity, Runnable)} after a delay (in server ticks). */
    public Task runSync(Entity entity, Runnable task, long delay) {
        return new ServerTask(implementation.entity(entity).runDelayed(task, Math.max(delay, 1L)));
    }

    /** {@link #runSync(Entity, Runnable)} repeating every {@code period} ticks. */
    public Task scheduleSync(Entity entity, Runnable task, long delay, long period) {
        return new ServerTask(implementation.entity(entity).runAtFixedRate(task, Math.max(delay, 1L), Math.max(period, 1L)));
    }

    /**
     * Runs a task on the thread owning {@code entity}, running {@code retired} instead when
     * the entity is gone.
     * <p>
     * On Folia the entity scheduler's retired callback is used. Otherwise the task runs on
     * the global thread and checks {@link #isGone(Entity)} first.
     */
    public Task runSync(Entity entity, Runnable task, Runnable retired) {
        // With retired given, Folia hands both callbacks to the entity scheduler. Elsewhere the
        // task runs on the global thread and is skipped in favour of retired when the entity is
        // gone by then.
        if (isFolia()) {
            return entityTask(implementation.entity(entity).run(task, retired), retired);
        }
        return new ServerTask(implementation.global().run(() -> runOrRetire(entity, task, retired)));
    }

    /** {@link #runSync(Entity, Runnable, Runnable)} after a delay (in server ticks). */
    public Task runSync(Entity entity, Runnable task, Runnable retired, long delay) {
        if (isFolia()) {
            return entityTask(implementation.entity(entity).runDelayed(task, retired, Math.max(delay, 1L)), retired);
        }
        return new ServerTask(implementation.global()
                .runDelayed(() -> runOrRetire(entity, task, retired), Math.max(delay, 1L)));
    }

    /**
     * {@link #runSync(Entity, Runnable, Runnable)} repeating every {@code period} ticks. The
     * entity is re-checked each round and the series is cancelled - running {@code retired}
     * once - as soon as the entity is gone.
     */
    public Task scheduleSync(Entity entity, Runnable task, Runnable retired, long delay, long period) {
        if (isFolia()) {
            return entityTask(implementation.entity(entity)
                    .runAtFixedRate(task, retired, Math.max(delay, 1L), Math.max(period, 1L)), retired);
        }
        // The cancel handle comes from the scheduler itself, so the series can stop from inside a
        // round. Retired runs once, because no further rounds follow the cancel.
        Consumer<TaskImplementation<Void>> body = scheduled -> {
            if (isGone(entity)) {
                scheduled.cancel();
                runRetired(retired);
                return;
            }
            task.run();
        };
        return new ServerTask(implementation.global().runAtFixedRate(body, Math.max(delay, 1L), Math.max(period, 1L)));
    }

    /**
     * Runs {@code work} on the thread owning {@code entity} - inline if the calling thread
     * already owns the entity - and completes the future with its result. The future
     * completes exceptionally when the work throws, and with {@code absent} when the entity
     * is gone by then.
     */
    public <T> CompletableFuture<T> supply(Entity entity, Supplier<T> work, T absent) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable body = () -> {
            try {
                result.complete(work.get());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        };
        // Work runs inline only when the caller already owns the entity and it is still present.
        // Otherwise it is scheduled, and a gone entity completes the future with absent rather
        // than leaving it pending.
        if (isOwnedByCurrentThread(entity) && !isGone(entity)) {
            body.run();
            return result;
        }
        // Both routes complete the same future once. CompletableFuture ignores a second
        // completion, so absent cannot overwrite a value that was already set.
        runSync(entity, body, () -> result.complete(absent));
        return result;
    }

    /**
     * Runs {@code task} once per online player, each on the thread that owns that player.
     * Failures are logged per player.
     */
    public void forEachPlayer(Consumer<? super Player> task) {
        // The online players are copied first, so players joining or leaving while tasks are
        // dispatched do not disturb the loop.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            Runnable body = () -> {
                try {
                    task.accept(player);
                } catch (Throwable e) {
                    plugin.getLogger().error("A task failed for " + player.getName(), e);
                }
            };

            // Players owned by the calling thread are handled inline. Others are scheduled with a
            // no-op retired handler, so a player who logs off in the meantime is skipped silently.
            if (isOwnedByCurrentThread(player)) {
                body.run();
            } else {
                runSync(player, body, NOTHING);
            }
        }
    }

    /**
     * Dispatches a command as the console on the global thread, inline if already there.
     * Completes with the result of {@link Bukkit#dispatchCommand}, or exceptionally (after
     * logging) when the dispatch throws.
     */
    public CompletableFuture<Boolean> dispatchConsoleCommand(String command) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Runnable body = () -> {
            try {
                result.complete(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
            } catch (Throwable e) {
                plugin.getLogger().error("The console command \"" + command + "\" failed", e);
                result.completeExceptionally(e);
            }
        };

        // Running inline on the global thread avoids waiting a tick, and the future is already
        // complete when it is returned.
        if (isGlobalThread()) {
            body.run();
        } else {
            runSync(body);
        }

        return result;
    }

    /** A retired handler that does nothing. */
    private static final Runnable NOTHING = () -> {};

    private static final Method IS_GLOBAL_TICK_THREAD = findServerMethod("isGlobalTickThread");

    /** Whether the calling thread owns the global region (the main thread off Folia). */
    public boolean isGlobalThread() {
        // Off Folia, or when the server lacks isGlobalTickThread, the main thread stands in for
        // the global region.
        if (!isFolia() || IS_GLOBAL_TICK_THREAD == null) {
            return Bukkit.isPrimaryThread();
        }

        try {
            return (boolean) IS_GLOBAL_TICK_THREAD.invoke(Bukkit.getServer());
        } catch (Throwable e) {
            // A failed reflective call reports that the caller is not on the global thread, which
            // makes callers schedule instead of running inline.
            return false;
        }
    }

    /**
     * On Folia, runs {@code action} on the player's thread a tick later, waiting further
     * while the player is still dead. Nothing runs if the player went offline by then.
     *
     * @return whether the action was scheduled; {@code false} off Folia
     */
    public boolean runOnFoliaRespawn(Player player, Runnable action) {
        if (!isFolia()) {
            return false;
        }

        // Each attempt waits one tick and reschedules itself while the player is dead. The chain
        // ends only on respawn or logout, and it has no attempt limit.
        runSync(player, () -> {
            if (!player.isOnline()) {
                return;
            }

            if (player.isDead()) {
                // Not respawned yet: try again a tick later.
                runOnFoliaRespawn(player, action);
                return;
            }

            action.run();
        }, 1L);
        return true;
    }

    /**
     * Wraps an entity task, falling back to the retired handler when the scheduler could
     * not accept the task at all.
     */
    private Task entityTask(TaskImplementation<Void> scheduled, Runnable retired) {
        // A null handle means the entity scheduler refused the task. Retired runs at once, yet a
        // ServerTask wrapping null is still returned.
        if (scheduled == null) {
            runRetired(retired);
        }
        return new ServerTask(scheduled);
    }

    private static void runOrRetire(Entity entity, Runnable task, Runnable retired) {
        if (isGone(entity)) {
            runRetired(retired);
            return;
        }
        task.run();
    }

    private static void runRetired(Runnable retired) {
        if (retired != null) {
            retired.run();
        }
    }

    /**
     * A null entity counts as gone. Players count as gone once offline rather than dead, so a dead
     * but connected player still gets the task.
     */
    private static boolean isGone(Entity entity) {
        if (entity == null) {
            return true;
        }
        if (entity instanceof Player) {
            return !((Player) entity).isOnline();
        }
        return entity.isDead();
    }

    /**
     * Runs a task bound to an entity: on Folia through the entity's scheduler, otherwise
     * asynchronously.
     */
    public Task runAsync(Entity entity, Runnable task) {
        // Off Folia this ignores the entity and runs on the async scheduler, so the task must not
        // touch the entity there.
        if (ServerUtilities.isFoliaServer()) {
            return new ServerTask(implementation.entity(entity).run(task));
        }
        return runAsync(task);
    }

    /** {@link #runAsync(Entity, Runnable)} after a delay (in server ticks). */
    public Task runAsync(Entity entity, Runnable task, long delay) {
        if (ServerUtilities.isFoliaServer()) {
            return new ServerTask(implementation.entity(entity).runDelayed(task, Math.max(delay, 1L)));
        }
        return runAsync(task, delay);
    }

    @Override
    public Task runAsync(Runnable task) {
        return new ServerTask(implementation.async().runNow(task));
    }

    @Override
    public Task runAsync(Runnable task, long delay) {
        return new ServerTask(implementation.async().runDelayed(task, Math.max(delay, 1L)));
    }

    @Override
    public Task scheduleAsync(Runnable task, long delay, long period) {
        return new ServerTask(implementation.async().runAtFixedRate(task, Math.max(delay, 1L), Math.max(period, 1L)));
    }

    @Override
    public <T> Future<T> callSyncMethod(Callable<T> task) {
        // On Folia the Bukkit scheduler's callSyncMethod is not used; the callable runs on the
        // global region and its exception completes the future.
        if (ServerUtilities.isFoliaServer()) {
            CompletableFuture<T> future = new CompletableFuture<>();

            implementation.global().run(() -> {
                try {
                    T result = task.call();
                    future.complete(result);
                } catch (Exception e) {
                    // Only Exception is caught. An Error thrown by the callable leaves the future
                    // uncompleted.
                    future.completeExceptionally(e);
                }
            });

            return future;
        }

        return Bukkit.getScheduler().callSyncMethod(plugin.getOriginal(), task);
    }

    /**
     * These reflective handles are resolved once per class load. A null value means the server
     * lacks the method, and the ownership checks then fall back to the primary thread.
     */
    private static final Method IS_OWNED_BY_REGION_LOCATION = findServerMethod("isOwnedByCurrentRegion", Location.class);

    private static final Method IS_OWNED_BY_REGION_ENTITY = findServerMethod("isOwnedByCurrentRegion", Entity.class);

    private static Method findServerMethod(String name, Class<?>... parameters) {
        try {
            return Server.class.getMethod(name, parameters);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** {@code Entity.teleportAsync(Location)} where the server has it, resolved once; null otherwise. */
    private static final Method TELEPORT_ASYNC = findTeleportAsync();

    private static Method findTeleportAsync() {
        try {
            // Entity.teleportAsync(Location)
            return Entity.class.getMethod("teleportAsync", Location.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Paper's async chunk load ({@code World.getChunkAtAsync(Location)}), resolved once. */
    private static final Method GET_CHUNK_AT_ASYNC = findGetChunkAtAsync();

    private static Method findGetChunkAtAsync() {
        try {
            return World.class.getMethod("getChunkAtAsync", Location.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Whether the server is a Folia server. */
    public boolean isFolia() {
        return folia;
    }

    /**
     * Whether the calling thread may touch this location directly: it owns the containing
     * region on Folia, or is the main thread otherwise.
     */
    public boolean isOwnedByCurrentThread(Location location) {
        // A null location falls back to the primary-thread test instead of asking the server.
        if (!isFolia() || IS_OWNED_BY_REGION_LOCATION == null || location == null) {
            return Bukkit.isPrimaryThread();
        }
        try {
            return (boolean) IS_OWNED_BY_REGION_LOCATION.invoke(Bukkit.getServer(), location);
        } catch (Throwable e) {
            // Reflection failure is treated as not owned, which makes callers schedule rather than
            // run on a foreign thread.
            return false;
        }
    }

    /**
     * Whether the calling thread owns the entity's current region on Folia, or is the main
     * thread otherwise.
     */
    public boolean isOwnedByCurrentThread(Entity entity) {
        if (!isFolia() || IS_OWNED_BY_REGION_ENTITY == null || entity == null) {
            return Bukkit.isPrimaryThread();
        }
        try {
            return (boolean) IS_OWNED_BY_REGION_ENTITY.invoke(Bukkit.getServer(), entity);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Runs the task inline if the calling thread owns the entity, otherwise schedules it on
     * the entity's thread.
     */
    public void execute(Entity entity, Runnable task) {
        if (isOwnedByCurrentThread(entity)) {
            task.run();
            return;
        }
        runSync(entity, task);
    }

    /** {@link #execute(Entity, Runnable)} along the location's region instead of an entity. */
    public void execute(Location location, Runnable task) {
        if (isOwnedByCurrentThread(location)) {
            task.run();
            return;
        }
        runSync(location, task);
    }

    /**
     * Runs the task inline when already on the main thread, otherwise schedules it on the
     * global thread.
     * <p>
     * On Folia this always goes through {@link #runSync(Runnable)}.
     */
    public void execute(Runnable task) {
        // On Folia inline execution is never taken, even on a tick thread, because global
        // ownership is not checked here.
        if (!isFolia() && Bukkit.isPrimaryThread()) {
            task.run();
            return;
        }
        runSync(task);
    }

    /**
     * Teleports an entity after its passengers have left it. On Folia the destination chunk
     * is loaded asynchronously first and {@code teleportAsync} is used when available;
     * otherwise a plain teleport runs on the entity's thread. Completes with whether the
     * teleport succeeded.
     */
    public CompletableFuture<Boolean> teleport(Entity entity, Location location) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();

        // The teleport waits for the chunk load but ignores its result and error: a failed load
        // still goes ahead with the teleport.
        prepareDestination(location).whenComplete((chunk, chunkError) -> execute(entity, () -> {
            try {
                // Passengers are dismounted before the move. A throw during dismounting is
                // swallowed so that the teleport itself still runs.
                for (Entity passenger : entity.getPassengers()) {
                    passenger.leaveVehicle();
                }
            } catch (Throwable ignored) {
                // Dismount failures must not stop the teleport.
            }

            // teleportAsync is used only on Folia. Elsewhere a synchronous teleport runs on the
            // owning thread, and its boolean completes the future.
            if (isFolia() && TELEPORT_ASYNC != null) {
                try {
                    @SuppressWarnings("unchecked")
                    CompletableFuture<Boolean> teleport =
                            (CompletableFuture<Boolean>) TELEPORT_ASYNC.invoke(entity, location);

                    // The outer future mirrors the async teleport's outcome, including any
                    // exception.
                    teleport.whenComplete((success, error) -> {
                        if (error != null) {
                            result.completeExceptionally(error);
                        } else {
                            result.complete(success);
                        }
                    });
                } catch (Throwable e) {
                    result.completeExceptionally(e);
                }
                return;
            }

            // Otherwise a plain synchronous teleport.
            result.complete(entity.teleport(location));
        }));

        return result;
    }

    /**
     * On Folia, loads the destination's chunk asynchronously where the server supports it.
     * Otherwise, or when loading fails, completes with {@code null}.
     */
    private CompletableFuture<Chunk> prepareDestination(Location location) {
        // Without Folia, the async method, a location or a world, no preload happens, and the
        // returned future is already complete with null.
        if (!isFolia() || GET_CHUNK_AT_ASYNC == null || location == null || location.getWorld() == null) {
            return CompletableFuture.completedFuture(null);
        }

        try {
            @SuppressWarnings("unchecked")
            CompletableFuture<Chunk> load = (CompletableFuture<Chunk>) GET_CHUNK_AT_ASYNC.invoke(location.getWorld(), location);
            // Load failures are turned into null so that teleport never sees an exceptional
            // preload.
            return load.exceptionally(error -> null);
        } catch (Throwable e) {
            return CompletableFuture.completedFuture(null);
        }
    }
}
