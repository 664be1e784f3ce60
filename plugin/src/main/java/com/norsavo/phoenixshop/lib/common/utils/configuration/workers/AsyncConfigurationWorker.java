/*
 * Runs configuration saves on a lazily created single-thread executor while the plugin is enabled,
 * and on the calling thread otherwise. Because there is only one thread, queued saves run one at a
 * time in the order they were submitted. open registers a listener that calls close when this
 * plugin is disabled. close shuts the executor down, waits for the saves already submitted, and
 * unregisters that listener.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.workers;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.objects.LazyObject;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;

public class AsyncConfigurationWorker extends ConfigurationWorker {

  /**
   * The thread starts only on the first get, so a worker that never saves asynchronously never
   * creates one.
   */
  protected final LazyObject<ExecutorService> lazyExecutor = new LazyObject<ExecutorService>() {
    @Override
    public ExecutorService initialize() {
      return Executors.newSingleThreadExecutor();
    }
  };
  protected Listener listener;

  public AsyncConfigurationWorker(ServerPlugin plugin, Configuration configuration, String sourceFileName, String targetFileName) {
    super(plugin, configuration, sourceFileName, targetFileName);
  }

  public AsyncConfigurationWorker(ServerPlugin plugin, Configuration configuration, String fileName) {
    super(plugin, configuration, fileName);
  }

  @Override
  public void save() {
    // Don't postpone saving while the plugin is disabled
    if(plugin.isEnabled()) {
      try {
        // If submission fails, the error is printed and not thrown, and this save does not run.
        lazyExecutor.get().execute(() -> super.save());
      } catch(Exception e) {
        e.printStackTrace();
      }
    } else {
      saveNow();
    }
  }

  public void saveNow() {
    super.save();
  }

  public void open() {
    // Clearing any earlier listener first keeps repeated open calls from registering duplicates.
    disposeListener();
    listener = new Listener() {
      @EventHandler
      public void onPluginDisable(PluginDisableEvent event) {
        if(event.getPlugin().equals(plugin)) close();
      }
    };
    plugin.getEventBus().registerListener(listener);
  }

  public void close() {
    try {
      if(lazyExecutor.isInitialized()) {
        lazyExecutor.get().shutdown();
        try {
          // Waits with no practical limit, so every save already submitted finishes before close
          // goes on.
          lazyExecutor.get().awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch(InterruptedException e) {
          e.printStackTrace();
        }
        lazyExecutor.dispose();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    disposeListener();
  }

  private void disposeListener() {
    if(listener != null) {
      HandlerList.unregisterAll(listener);
      listener = null;
    }
  }

}
