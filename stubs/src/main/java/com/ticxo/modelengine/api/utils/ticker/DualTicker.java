// Stand-in for ModelEngine's DualTicker (com.ticxo.modelengine.api.utils.ticker.DualTicker).
package com.ticxo.modelengine.api.utils.ticker;

import com.ticxo.modelengine.api.ModelEngineAPI;

import org.bukkit.Bukkit;

public final class DualTicker {
    private DualTicker() {
    }

    /** Runs the task on the server thread {@code ticks} ticks from now. */
    public static void queueDelayedSyncTask(Runnable task, int ticks) {
        Bukkit.getScheduler().runTaskLater(ModelEngineAPI.getAPI().getPlugin(), task, ticks);
    }
}
