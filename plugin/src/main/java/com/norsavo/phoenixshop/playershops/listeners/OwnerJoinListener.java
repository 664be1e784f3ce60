/*
 * When a player joins, shows each of their shops' queued notices and buy/sell messages, then
 * delivers transaction alerts and schedules a payout. flush reports whether it emptied any queue,
 * so onJoin saves only the shops that changed. The payout runs after PAYOUT_DELAY through the
 * plugin scheduler and is skipped if the player has left.
 */
package com.norsavo.phoenixshop.playershops.listeners;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.playershops.OwnerMessage;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

@RequiredArgsConstructor
public class OwnerJoinListener implements Listener {

    private static final long PAYOUT_DELAY = 20L;

    private final PhoenixShop plugin;
    private final PlayerShopsManager shops;

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Flush queued owner-news right away
        for (PlayerShop shop : shops.getOf(player.getUniqueId())) {
            if (flush(player, shop, plugin.getCurrencies().get(shop.getCurrency()))) {
                shops.save(shop);
            }
        }

        // Deliver transaction alerts, then pay out a little later while the player is still online
        plugin.getPlayerShopTransactions().deliverAlerts(player);

        plugin.getScheduler().runSync(player, () -> {
            // Checked again because the player may disconnect during the delay.
            if (player.isOnline()) shops.payOut(player);
        }, PAYOUT_DELAY);
    }

    /** Shows and clears the shop's pending owner-news; returns true when it changed. */
    private boolean flush(Player player, PlayerShop shop, Currency currency) {
        boolean noticed = !shop.getNotices().isEmpty();
        if (noticed) {
            player.sendMessage(shop.getNotices().toArray(new String[0]));
            shop.getNotices().clear();
        }

        // With no messages the result rests on notices alone; two notices and no messages returns
        // true.
        if (shop.getMessages().isEmpty()) return noticed;

        for (OwnerMessage msg : shop.getMessages()) {
            player.sendMessage(Translations.t(msg.isBought() ? "player-shops.owner-bought" : "player-shops.owner-sold",
                    "%player%", msg.getPlayer(),
                    "%amount%", String.valueOf(msg.getAmount()),
                    "%item%", shop.getItemName(),
                    "%price%", shop.priceText(currency, msg.getTotal())));
        }

        // Cleared after the loop, so the list is not changed while it is iterated.
        shop.getMessages().clear();
        return true;
    }
}
