/*
 * Creates executor threads named after the plugin plus "-Async-" and a per-factory count starting
 * at 1, and sends their uncaught exceptions to the plugin logger.
 */
package com.norsavo.phoenixshop.lib.common.utils.starvation;

import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class StarvationThreadFactory implements ThreadFactory {
  private final ServerPlugin plugin;
  private final AtomicLong counter = new AtomicLong(0L);

  public StarvationThreadFactory(ServerPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable);
    thread.setName(plugin.getName() + "-Async-" + counter.incrementAndGet());
    thread.setUncaughtExceptionHandler((t, ex) -> plugin.getLogger().error("Uncaught exception in thread " + t.getName(), ex));
    // A new thread inherits daemon status and priority from its creator, so both are reset; as
    // non-daemon threads they keep the JVM alive until they finish.
    if (thread.isDaemon()) {
      thread.setDaemon(false);
    }

    if (thread.getPriority() != Thread.NORM_PRIORITY) {
      thread.setPriority(Thread.NORM_PRIORITY);
    }

    return thread;
  }
}
