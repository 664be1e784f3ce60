package com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler;

/**
 * Runs tasks on the thread owning one entity. When the entity is removed before a run,
 * {@code retired} runs in its place (if given) and the task stops. Delays and periods are in
 * server ticks, at least 1.
 * <p>
 * Each method returns {@code null}, scheduling nothing, when the entity is already gone.
 */
public interface EntityScheduler {

    TaskImplementation<Void> run(Runnable task, Runnable retired);

    TaskImplementation<Void> runDelayed(Runnable task, Runnable retired, long delay);

    TaskImplementation<Void> runAtFixedRate(Runnable task, Runnable retired, long delay, long period);

    default TaskImplementation<Void> run(Runnable task) {
        return run(task, null);
    }

    default TaskImplementation<Void> runDelayed(Runnable task, long delay) {
        return runDelayed(task, null, delay);
    }

    default TaskImplementation<Void> runAtFixedRate(Runnable task, long delay, long period) {
        return runAtFixedRate(task, null, delay, period);
    }
}
