package com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler;

import java.util.function.Consumer;

/**
 * Runs tasks on the thread of one region, or of the global region. Delays and periods are in
 * server ticks, at least 1.
 */
public interface RegionScheduler {

    /** Runs the task on the next tick. */
    TaskImplementation<Void> run(Runnable task);

    TaskImplementation<Void> runDelayed(Runnable task, long delay);

    /**
     * Repeats the task every {@code period} ticks, starting {@code delay} ticks from now; each
     * run gets the task's own handle, so it can cancel the series.
     */
    TaskImplementation<Void> runAtFixedRate(Consumer<TaskImplementation<Void>> task, long delay, long period);

    default TaskImplementation<Void> runAtFixedRate(Runnable task, long delay, long period) {
        return runAtFixedRate(handle -> task.run(), delay, period);
    }
}
