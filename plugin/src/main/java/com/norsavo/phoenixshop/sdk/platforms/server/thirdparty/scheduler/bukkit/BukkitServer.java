package com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.bukkit;

import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.AsyncScheduler;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.EntityScheduler;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.RegionScheduler;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.ServerImplementation;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.TaskImplementation;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The schedulers of a server without regions, on the {@link BukkitScheduler}: the global
 * region, every region and every entity are the main thread.
 */
public class BukkitServer implements ServerImplementation {
    private final Plugin plugin;
    private final BukkitScheduler scheduler;
    private final RegionScheduler mainThread = new MainThread();
    private final AsyncScheduler async = new Async();

    public BukkitServer(Plugin plugin) {
        this.plugin = plugin;
        this.scheduler = Bukkit.getScheduler();
    }

    @Override
    public RegionScheduler global() {
        return mainThread;
    }

    @Override
    public AsyncScheduler async() {
        return async;
    }

    @Override
    public EntityScheduler entity(Entity entity) {
        return new EntityThread(entity);
    }

    @Override
    public RegionScheduler region(Location location) {
        return mainThread;
    }

    @Override
    public RegionScheduler region(Chunk chunk) {
        return mainThread;
    }

    @Override
    public RegionScheduler region(Block block) {
        return mainThread;
    }

    private final class MainThread implements RegionScheduler {
        @Override
        public TaskImplementation<Void> run(Runnable task) {
            return new BukkitTaskImplementation().bind(scheduler.runTask(plugin, task));
        }

        @Override
        public TaskImplementation<Void> runDelayed(Runnable task, long delay) {
            return new BukkitTaskImplementation().bind(scheduler.runTaskLater(plugin, task, delay));
        }

        @Override
        public TaskImplementation<Void> runAtFixedRate(Consumer<TaskImplementation<Void>> task, long delay, long period) {
            BukkitTaskImplementation handle = new BukkitTaskImplementation();
            return handle.bind(scheduler.runTaskTimer(plugin, () -> task.accept(handle), delay, period));
        }
    }

    private final class Async implements AsyncScheduler {
        @Override
        public TaskImplementation<Void> runNow(Runnable task) {
            return new BukkitTaskImplementation().bind(scheduler.runTaskAsynchronously(plugin, task));
        }

        @Override
        public TaskImplementation<Void> runDelayed(Runnable task, long delay) {
            return new BukkitTaskImplementation().bind(scheduler.runTaskLaterAsynchronously(plugin, task, delay));
        }

        @Override
        public TaskImplementation<Void> runAtFixedRate(Runnable task, long delay, long period) {
            return new BukkitTaskImplementation().bind(scheduler.runTaskTimerAsynchronously(plugin, task, delay, period));
        }
    }

    /**
     * An entity's tasks run on the main thread, each run checking first that the entity is
     * still there.
     */
    @AllArgsConstructor
    private final class EntityThread implements EntityScheduler {
        private final Entity entity;

        @Override
        public TaskImplementation<Void> run(Runnable task, Runnable retired) {
            return isGone() ? null : mainThread.run(() -> runOrRetire(task, retired));
        }

        @Override
        public TaskImplementation<Void> runDelayed(Runnable task, Runnable retired, long delay) {
            return isGone() ? null : mainThread.runDelayed(() -> runOrRetire(task, retired), delay);
        }

        @Override
        public TaskImplementation<Void> runAtFixedRate(Runnable task, Runnable retired, long delay, long period) {
            if (isGone()) {
                return null;
            }
            return mainThread.runAtFixedRate(handle -> {
                // The series ends with the entity, and retired runs once.
                if (isGone()) {
                    handle.cancel();
                }
                runOrRetire(task, retired);
            }, delay, period);
        }

        private void runOrRetire(Runnable task, Runnable retired) {
            if (!isGone()) {
                task.run();
            } else if (retired != null) {
                retired.run();
            }
        }

        /**
         * As with Folia's entity schedulers, a player is gone on leaving the server, not on
         * dying; any other entity once it is dead or removed.
         */
        private boolean isGone() {
            return entity instanceof Player ? !((Player) entity).isOnline() : entity.isDead();
        }
    }

    /**
     * A {@link BukkitTask} handle that may be cancelled before the scheduler has returned the
     * task: the cancel is then passed on as the task is bound.
     */
    private static final class BukkitTaskImplementation implements TaskImplementation<Void> {
        private volatile BukkitTask task;
        private volatile boolean cancelled;

        BukkitTaskImplementation bind(BukkitTask task) {
            this.task = task;
            if (cancelled) {
                task.cancel();
            }
            return this;
        }

        @Override
        public void cancel() {
            cancelled = true;
            BukkitTask bound = task;
            if (bound != null) {
                bound.cancel();
            }
        }
    }
}
