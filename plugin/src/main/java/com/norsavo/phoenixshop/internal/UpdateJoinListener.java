/*
 * Schedules an update notice for admins who join, but only when the platform has an update
 * notifier, update notices are enabled in the configuration, and a newer version exists or the
 * plugin was just updated.
 */
package com.norsavo.phoenixshop.internal;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.api.UpdateNotifier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateJoinListener implements Listener {

    // Ticks to wait after join before showing the update notice.
    private static final long DELAY = 20L;

    private final PhoenixShop plugin;

    public UpdateJoinListener(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UpdateNotifier notifier = this.plugin.getPlatform().getUpdateNotifier();

        if (notifier == null
                || !this.plugin.getConfiguration().isNotifyIfNewVersion()
                || !player.hasPermission(Permissions.ADMIN.getPermission())) {
            return;
        }

        // Nothing is scheduled unless there is something to announce.
        if (!notifier.needUpdate() && !notifier.isJustUpdated()) {
            return;
        }

        this.plugin.getScheduler().runSync(player, () -> {
            // The player may have left during the DELAY ticks; the notifier state is not checked
            // again here.
            if (player.isOnline()) {
                UpdateNotices.join(player, notifier);
            }
        }, DELAY);
    }

}
