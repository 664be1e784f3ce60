// Stand-in for the server's scheduler (CraftBukkit's CraftScheduler): sync tasks run by the main thread at their tick, async ones handed to a pool at theirs.
package org.bukkit.craftbukkit.v1_21_R7.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {

    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, CraftTask> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private volatile long currentTick;

    public CraftScheduler(Logger logger) {
        this.logger = logger;
    }

    /** Runs on the main thread once per tick: the sync tasks due now run here, the async ones go to the pool. */
    public void mainThreadHeartbeat(long tick) {
        currentTick = tick;
        List<CraftTask> due = new ArrayList<>();
        for (CraftTask task : tasks.values()) {
            if (task.isCancelled()) {
                tasks.remove(task.getTaskId());
            } else if (task.nextRun <= tick) {
                due.add(task);
            }
        }
        due.sort((a, b) -> a.getTaskId() - b.getTaskId());
        for (CraftTask task : due) {
            if (task.period == CraftTask.NO_REPEAT) {
                tasks.remove(task.getTaskId());
            } else {
                task.nextRun = tick + Math.max(1, task.period);
            }
            if (task.isSync()) {
                runSafely(task);
            } else {
                pool.execute(() -> runSafely(task));
            }
        }
    }

    private void runSafely(CraftTask task) {
        if (task.isCancelled()) {
            return;
        }
        try {
            task.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Task #" + task.getTaskId() + " for " + task.getOwner().getDescription().getFullName()
                    + " generated an exception", t);
        }
    }

    private CraftTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        CraftTask task = new CraftTask(ids.getAndIncrement(), plugin, runnable, sync, currentTick + Math.max(1, delay),
                period <= 0 ? CraftTask.NO_REPEAT : period);
        tasks.put(task.getTaskId(), task);
        return task;
    }

    private CraftTask schedule(Plugin plugin, Consumer<? super BukkitTask> consumer, boolean sync, long delay, long period) {
        CraftTask[] self = new CraftTask[1];
        self[0] = schedule(plugin, () -> consumer.accept(self[0]), sync, delay, period);
        return self[0];
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public void runTask(Plugin plugin, Consumer<? super BukkitTask> task) {
        schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task) {
        schedule(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    @Override
    public void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay) {
        schedule(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    @Override
    public void runTaskLaterAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay) {
        schedule(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return runTask(plugin, task).getTaskId();
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        CraftTask task = tasks.remove(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (CraftTask task : new ArrayList<>(tasks.values())) {
            if (task.getOwner().equals(plugin)) {
                cancelTask(task.getTaskId());
            }
        }
    }

    @Override
    public boolean isCurrentlyRunning(int taskId) {
        CraftTask task = tasks.get(taskId);
        return task != null && task.isRunning();
    }

    @Override
    public boolean isQueued(int taskId) {
        CraftTask task = tasks.get(taskId);
        return task != null && !task.isCancelled();
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(tasks.values());
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Stops the async pool, waiting a little for running tasks. */
    public void shutdown() {
        for (CraftTask task : tasks.values()) {
            task.cancel();
        }
        tasks.clear();
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
