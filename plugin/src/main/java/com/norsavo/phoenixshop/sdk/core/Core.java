/*
 * Keeps shared thread pools for one plugin: initialize stores the plugin, builds a fixed async
 * pool and a one-thread scheduler, then sets up server identity, while shutdown drains the async
 * pool, stops the scheduler and clears the plugin so initialize can run again.
 */
package com.norsavo.phoenixshop.sdk.core;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public class Core {

    private static Plugin PLUGIN;
    public static ExecutorService ASYNC_SERVICE;
    private static ScheduledExecutorService SCHEDULER_SERVICE;

    public static void initialize(@NonNull Plugin plugin) throws Exception {
        // A repeat call is ignored, even with a different plugin, until shutdown clears the stored
        // one.
        if (PLUGIN != null) return;

        PLUGIN = plugin;

        // The configured size is raised to at least three, so 1 gives 3 threads and 8 stays 8.
        ASYNC_SERVICE = Executors.newFixedThreadPool(Math.max(3, plugin.getConfiguration().getInternalPoolSize()), runnable -> {
            Thread thread = new Thread(runnable);
            thread.setName(plugin.getName() + "-Async-" + thread.getId());
            thread.setUncaughtExceptionHandler((t, e) -> plugin.getLogger().error("Uncaught exception in thread " + t.getName(), e));
            return thread;
        });
        SCHEDULER_SERVICE = Executors.newScheduledThreadPool(1);

        ServerIdentity.initialize(plugin);
    }

    public static void shutdown() {
        // Does nothing if initialize never ran or shutdown already ran.
        if (PLUGIN == null) return;

        if (ASYNC_SERVICE != null) {
            ASYNC_SERVICE.shutdown();
            try {
                // Waits with no practical timeout for every queued async task to finish before the
                // scheduler is stopped.
                ASYNC_SERVICE.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                PLUGIN.getLogger().error("Interrupted while shutting down", e);
            }
        }
        // Pending scheduled tasks are dropped rather than awaited.
        if (SCHEDULER_SERVICE != null) SCHEDULER_SERVICE.shutdownNow();
        PLUGIN = null;
    }

    public static ExecutorService getAsyncService() {
        return Objects.requireNonNull(ASYNC_SERVICE, "Core not initialized correctly.");
    }

    public static ScheduledExecutorService getSchedulerService() {
        return Objects.requireNonNull(SCHEDULER_SERVICE, "Core not initialized correctly.");
    }
}
