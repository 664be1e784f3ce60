package com.norsavo.phoenixshop.lib.common.utils.configuration.workers;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;

/**
 * Configuration worker that will try to save every x interval.
 * Updates and saving the configuration will happen asynchronously
 */
public class AsyncQueueConfigurationWorker extends AsyncConfigurationWorker {

  private AtomicBoolean queued = new AtomicBoolean();
  private AtomicBoolean mutex = new AtomicBoolean();
  private Task task;
  private int updateInterval = 60;

  public AsyncQueueConfigurationWorker(ServerPlugin plugin, Configuration configuration, String sourceFileName, String targetFileName, int updateInterval) {
    super(plugin, configuration, sourceFileName, targetFileName);
    this.updateInterval = updateInterval;
  }

  public AsyncQueueConfigurationWorker(ServerPlugin plugin, Configuration configuration, String fileName, int updateInterval) {
    super(plugin, configuration, fileName);
    this.updateInterval = updateInterval;
  }

  public AsyncQueueConfigurationWorker(ServerPlugin plugin, Configuration configuration, String sourceFileName, String targetFileName) {
    super(plugin, configuration, sourceFileName, targetFileName);
  }

  public AsyncQueueConfigurationWorker(ServerPlugin plugin, Configuration configuration, String fileName) {
    super(plugin, configuration, fileName);
  }

  public void queueSave() {
    queued.set(true);
  }

  /**
   * Save this configuration immediately on the current thread if it has a pending save,
   * flushing any in-flight async save first to guarantee on-disk consistency.
   */
  public void flush() {
    awaitPendingSave();

    // Clearing the flag atomically means a concurrent tick cannot save the same pending change a
    // second time.
    if(queued.compareAndSet(true, false)) {
      try {
        saveNow();
      } catch(RuntimeException e) {
        // Re-queue on failure so the async tick still gets a chance to persist the data
        queued.set(true);
        Bukkit.getLogger().log(Level.SEVERE, "Could not save \"" + targetFileName + "\"", e);
      }
    }
  }

  /**
   * Block the current thread until any asynchronous save currently being executed has finished.
   */
  private void awaitPendingSave() {
    if(!lazyExecutor.isInitialized()) return;

    try {
      // The executor is single-threaded and FIFO, so submitting a sentinel runnable guarantees
      // the previously queued (async) save task has finished before we return
      lazyExecutor.get().submit(() -> {
      }).get();
    } catch(InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch(ExecutionException e) {
      Bukkit.getLogger().log(Level.SEVERE, "Could not wait for \"" + targetFileName + "\" to save", e);
    } catch(Exception e) {
      Bukkit.getLogger().log(Level.WARNING, "Could not wait for \"" + targetFileName + "\" to save", e);
    }
  }

  @Override
  public void open() {
    super.open();

    disposeTask();
    // Runs on the server thread every updateInterval scheduler ticks, with the same value used as
    // the initial delay.
    task = plugin.getScheduler().scheduleSync(() -> {
      // Only save data if the data was modified, and there are no other threads saving the config
      if(!queued.get() || !mutex.compareAndSet(false, true)) return;
      // The flag is cleared before the save runs, so changes queued during the write trigger
      // another save later.
      queued.set(false);

      try {
        // Will close the executor when closing
        lazyExecutor.get().execute(() -> {
          try {
            super.saveNow();
          } catch(RuntimeException e) {
            queued.set(true);
            Bukkit.getLogger().log(Level.SEVERE, "Could not save \"" + targetFileName + "\"", e);
          } finally {
            mutex.set(false);
          }
        });
      } catch(Exception e) {
        // If submission fails, both flags are restored so a later tick can try again.
        queued.set(true);
        mutex.set(false);
        Bukkit.getLogger().log(Level.SEVERE, "Could not queue the save of \"" + targetFileName + "\"", e);
      }
    }, updateInterval, updateInterval);
  }

  @Override
  public void close() {
    // A pending save is submitted before super.close shuts the executor down, so the shutdown
    // waits for it to finish.
    if(queued.get()) {
      try {
        lazyExecutor.get().execute(() -> super.saveNow());
        queued.set(false);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    disposeTask();
    super.close();
  }

  private void disposeTask() {
    if(task != null) {
      task.cancel();
      task = null;
    }
  }

}
