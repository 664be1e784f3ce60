package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Removes player shops whose owners have not played for a set number of days.
 */
@RequiredArgsConstructor
public class PlayerShopPurge {

    /**
     * In server ticks: the first run waits 200 ticks, about 10 seconds at 20 ticks per second.
     */
    private static final long STARTUP_DELAY = 200L;
    /**
     * One day in ticks: 20 × 60 × 60 × 24 = 1,728,000.
     */
    private static final long DAY = 20L * 60L * 60L * 24L;

    private final PhoenixShop plugin;

    private Task task;

    public void start() {
        // The task handle is kept so stop() can cancel it.
        task = plugin.getScheduler().scheduleSync(this::automatic, STARTUP_DELAY, DAY);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void automatic() {
        int days = plugin.getChestShopSettings().getPlayerShopPurgeDays();
        // Zero or a negative day count turns the automatic purge off.
        if (days <= 0) return;
        find(days, shops -> purge(shops, days));
    }

    /**
     * Finds inactive shops off the main thread; {@code then} decides what to
     * do with the list on the main thread (the automatic run purges it).
     */
    public void find(int days, Consumer<List<PlayerShop>> then) {
        // The list is copied on the main thread so the async search never reads the live
        // collection.
        List<PlayerShop> snapshot = new ArrayList<>(plugin.getPlayerShopsManager().all());
        plugin.getScheduler().runAsync(() -> {
            List<PlayerShop> found = PlayerShopsManager.inactive(snapshot, days);
            // The result goes back to the main thread before anything changes the shops.
            plugin.getScheduler().runSync(() -> then.accept(found));
        });
    }

    /**
     * Removes the given shops, logging the count when any were removed.
     */
    public int purge(List<PlayerShop> shops, int days) {
        // Returns how many shops the manager actually removed, which can be fewer than given.
        int removed = plugin.getPlayerShopsManager().purge(shops);
        if (removed > 0) {
            plugin.getLogger().info("Removed " + removed + " player shops whose owners have not played for "
                    + days + " days or more.");
        }
        return removed;
    }
}
