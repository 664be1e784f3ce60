/*
 * Batches saves for many configuration workers. queueSave records each worker once, and a
 * repeating sync task started by open snapshots the queue and hands it to a cached thread pool,
 * which saves each worker through flush. The mutex lets only one batch run at a time. close
 * cancels the task, waits for running work, saves whatever is still queued on the calling thread,
 * and removes the disable listener. saveLater and saveNow skip the queue.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.workers;

import com.norsavo.phoenixshop.lib.common.utils.objects.LazyObject;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;

/**
 * Configuration worker that will try to save every x interval.
 * Updates and saving the configuration will happen asynchronously
 */
public class AsyncQueueMultiWorker {

  protected ServerPlugin plugin;
  protected final LazyObject<ExecutorService> lazyExecutor = new LazyObject<ExecutorService>() {
    @Override
    public ExecutorService initialize() {
      // The cached pool makes threads as needed, so saveLater jobs can run at the same time as
      // each other and as a batch.
      return Executors.newCachedThreadPool();
    }
  };
  protected Listener listener;

  private AtomicBoolean mutex = new AtomicBoolean();
  private Task task;
  private int updateInterval = 60;

  /**
   * Guarded by locking the list itself, and the contains check keeps each worker in it at most
   * once.
   */
  protected List<ConfigurationWorker> queuedConfigurations = new ArrayList<>();

  /**
   * Save the queued configurations every set interval
   *
   * @param updateInterval interval between saves of the queued configurations
   */
  public AsyncQueueMultiWorker(ServerPlugin plugin, int updateInterval) {
    this.plugin = plugin;
    this.updateInterval = updateInterval;
  }

  public AsyncQueueMultiWorker(ServerPlugin plugin) {
    this.plugin = plugin;
  }

  public void saveLater(ConfigurationWorker worker) {
    // Don't postpone saving while the plugin is disabled
    if(plugin.isEnabled()) {
      try {
        // The save is handed to the pool without going through the logging save helper.
        lazyExecutor.get().execute(worker::save);
      } catch(Exception e) {
        e.printStackTrace();
      }
    } else {
      saveNow(worker);
    }
  }

  /**
   * Save the configuration immediately
   */
  public void saveNow(ConfigurationWorker worker) {
    worker.save();
  }

  public void queueSave(ConfigurationWorker worker) {
    synchronized(queuedConfigurations) {
      // Queuing the same worker twice before a tick still gives one save.
      if(!queuedConfigurations.contains(worker)) queuedConfigurations.add(worker);
    }
  }

  /**
   * Save a single config immediately if it has a pending queued save
   *
   * @param worker the worker to be saved
   * @return whether a save was pending
   */
  public boolean flush(ConfigurationWorker worker) {
    // Locking on the worker orders flush and discard for that worker, and only the caller whose
    // dequeue removed it goes on to save, so concurrent flushes save it once.
    synchronized(worker) {
      // Don't save if it wasn't scheduled
      if(!dequeue(worker)) return false;

      // The save runs while the worker lock is held, so a discard of the same worker waits for it.
      save(worker);
      return true;
    }
  }

  public boolean discard(ConfigurationWorker worker) {
    synchronized(worker) {
      return dequeue(worker);
    }
  }

  private boolean dequeue(ConfigurationWorker worker) {
    synchronized(queuedConfigurations) {
      // Returns false when the worker is not queued, which is what makes flush and discard report
      // no pending save.
      return queuedConfigurations.remove(worker);
    }
  }

  private List<ConfigurationWorker> snapshotQueued() {
    synchronized(queuedConfigurations) {
      // The copy lets the batch run outside the lock while queueSave keeps adding; workers added
      // after the snapshot wait for a later tick.
      return new ArrayList<>(queuedConfigurations);
    }
  }

  private void saveAll(List<ConfigurationWorker> batch) {
    for(ConfigurationWorker worker : batch) {
      // flush checks the queue again, so a worker already flushed or discarded since the snapshot
      // is skipped.
      flush(worker);
    }
  }

  private void save(ConfigurationWorker worker) {
    try {
      // Exceptions are logged and swallowed so one failing file does not stop the rest of the
      // batch.
      worker.save();
    } catch(Exception e) {
      Bukkit.getLogger().log(Level.SEVERE, "Could not save \"" + worker.targetFileName + "\"", e);
    }
  }

  public void open() {
    disposeListener();
    listener = new Listener() {
      @EventHandler
      public void onPluginDisable(PluginDisableEvent event) {
        if(event.getPlugin().equals(plugin)) close();
      }
    };
    plugin.getEventBus().registerListener(listener);

    disposeTask();
    // updateInterval is both the first delay and the period.
    task = plugin.getScheduler().scheduleSync(() -> {
      // Skip if another batch is still being saved
      if(!mutex.compareAndSet(false, true)) return;

      // If a batch is still saving when the next tick fires, the compareAndSet above fails and the
      // tick does nothing, leaving queued workers for later.
      List<ConfigurationWorker> batch = snapshotQueued();

      // Nothing queued for save
      if(batch.isEmpty()) {
        // No task was submitted to clear the mutex, so it is released here.
        mutex.set(false);
        return;
      }

      try {
        // Will close the executor when closing
        lazyExecutor.get().execute(() -> {
          try {
            saveAll(batch);
          } finally {
            // Clearing in finally keeps a throwing batch from blocking every later tick.
            mutex.set(false);
          }
        });
      } catch(Exception e) {
        // Nothing was dequeued, so the whole batch stays queued for the next tick or for close.
        mutex.set(false);
        Bukkit.getLogger().log(Level.SEVERE, "Could not queue the save of " + batch.size() + " files", e);
      }
    }, updateInterval, updateInterval);
  }

  public void close() {
    // Cancelling first stops new batches from being submitted during shutdown.
    disposeTask();

    try {
      if(lazyExecutor.isInitialized()) {
        lazyExecutor.get().shutdown();
        try {
          lazyExecutor.get().awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch(InterruptedException e) {
          e.printStackTrace();
        }
        lazyExecutor.dispose();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    // Runs only after the pool has drained, so these saves do not overlap with a batch.
    saveAll(snapshotQueued());
    disposeListener();
  }

  private void disposeTask() {
    if(task != null) {
      task.cancel();
      task = null;
    }
  }

  private void disposeListener() {
    if(listener != null) {
      HandlerList.unregisterAll(listener);
      listener = null;
    }
  }

}
