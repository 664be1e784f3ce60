package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;

import java.util.ArrayList;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Ends timed discounts once they have run out, refreshing the shop's sign and notifying the owner.
 */
@RequiredArgsConstructor
public class PlayerShopDiscounts {

    /**
     * Runs every 200 ticks, which is about 10 seconds at the normal 20 ticks per second.
     */
    private static final long PERIOD = 200L; // ~10 seconds

    private final PhoenixShop plugin;

    private Task task;

    /**
     * Starts sweeping discounts.
     */
    public void start() {
        task = plugin.getScheduler().scheduleSync(this::expire, PERIOD, PERIOD);
    }

    /**
     * Stops the sweep, if running.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    // Restores the listed price on every shop whose discount has run out.
    private void expire() {
        PlayerShopsManager shops = plugin.getPlayerShopsManager();
        // The loop walks a snapshot, so changes to the manager's collection during the sweep can't
        // disturb it.
        for (PlayerShop shop : new ArrayList<>(shops.all())) {
            if (!shop.discountEnded()) {
                continue;
            }
            // Ends the discount before saving it, so the change is what gets persisted.
            shop.stopDiscount();
            shops.changed(shop);

            // The sign is refreshed through the scheduler at the sign's location.
            Location sign = shop.getSign().isEmpty() ? null : LocationUtil.unserialize(shop.getSign());
            // A sign in an unloaded world has no world, so it is skipped instead of scheduled.
            if (sign != null && sign.getWorld() != null) {
                plugin.getScheduler().execute(sign, () -> shops.refreshSign(shop));
            }

            // Admin shops and offline owners get no message.
            Player owner = shop.isAdmin() ? null : Bukkit.getPlayer(shop.getOwnerId());
            if (owner != null && shops.notifies(shop.getOwnerId(), PlayerShopNotification.BUY)) {
                owner.sendMessage(Translations.t("player-shops.discount.ended", "%item%", shop.getItemName()));
            }
        }
    }
}
