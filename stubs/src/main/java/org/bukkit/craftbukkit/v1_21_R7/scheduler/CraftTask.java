// Stand-in for the server's scheduler (CraftBukkit's CraftTask): a task run once or repeatedly, on the main thread or the async pool.
package org.bukkit.craftbukkit.v1_21_R7.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class CraftTask implements BukkitTask, Runnable {

    /** Period of a task run once. */
    static final long NO_REPEAT = -1;

    private final int id;
    private final Plugin owner;
    private final Runnable task;
    private final boolean sync;
    final long period;
    volatile long nextRun;
    private volatile boolean cancelled;
    private volatile boolean running;

    CraftTask(int id, Plugin owner, Runnable task, boolean sync, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    @Override
    public void run() {
        running = true;
        try {
            task.run();
        } finally {
            running = false;
        }
    }

    boolean isRunning() {
        return running;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isSync() {
        return sync;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
