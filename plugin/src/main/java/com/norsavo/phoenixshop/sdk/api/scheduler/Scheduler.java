/*
 * Declares running a Runnable synchronously or asynchronously, once, optionally after a delay, or
 * repeatedly with a delay and an interval. Each of these returns a Task; callSyncMethod instead
 * returns a Future for a Callable's result.
 */
package com.norsavo.phoenixshop.sdk.api.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Scheduler {
    Task runSync(Runnable runnable);
    Task runSync(Runnable runnable, long delay);

    Task runAsync(Runnable runnable);
    Task runAsync(Runnable runnable, long delay);

    Task scheduleSync(Runnable runnable, long delay, long interval);
    Task scheduleAsync(Runnable runnable, long delay, long interval);

    <T> Future<T> callSyncMethod(Callable<T> callable);
}
