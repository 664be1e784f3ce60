/*
 * Event raised once a player shop trade has finished. It takes the same arguments as the pre-trade
 * event and passes them unchanged to PlayerShopTradingEvent. It does not implement Cancellable, so
 * listeners can read the amount and price but cannot stop the trade.
 */
package com.norsavo.phoenixshop.api.events;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a player shop transaction has finished.
 * Listeners can use the final amount and price, but this event does not change them.
 */
public class PlayerShopTradeEvent extends PlayerShopTradingEvent {

    /**
     * This list belongs to this class alone, so listeners for PlayerShopPreTradeEvent do not
     * receive it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerShopTradeEvent(@NotNull Player player, UUID owner, String ownerName, @NotNull String shopId,
                                Location location, @NotNull ItemStack item, String mode, double buyPrice,
                                double sellPrice, String currency, @NotNull TransactionKind kind, int amount,
                                double price, ItemStack paymentItem, boolean admin, boolean remote) {
        super(player, owner, ownerName, shopId, location, item, mode, buyPrice, sellPrice, currency, kind, amount,
                price, paymentItem, admin, remote);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
