package com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler;

/**
 * Runs tasks off the server threads. Delays and periods are in server ticks.
 */
public interface AsyncScheduler {

    TaskImplementation<Void> runNow(Runnable task);

    TaskImplementation<Void> runDelayed(Runnable task, long delay);

    TaskImplementation<Void> runAtFixedRate(Runnable task, long delay, long period);
}
