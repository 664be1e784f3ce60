/*
 * Cancellable event raised before a player shop trade. It forwards every trade detail unchanged to
 * PlayerShopTradingEvent and adds only a cancelled flag.
 */
package com.norsavo.phoenixshop.api.events;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before the plugin finishes a player shop transaction.
 * Cancelling it stops the trade.
 */
public class PlayerShopPreTradeEvent extends PlayerShopTradingEvent implements Cancellable {

    /**
     * Separate from PlayerShopTradeEvent's list, so listeners for the finished trade do not
     * receive this pre-trade event, and the reverse.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Starts false. Any listener can set it to true, and a later listener can set it back to
     * false, so the last value written is what the caller sees.
     */
    private boolean cancelled;

    public PlayerShopPreTradeEvent(@NotNull Player player, UUID owner, String ownerName, @NotNull String shopId,
                                   Location location, @NotNull ItemStack item, String mode, double buyPrice,
                                   double sellPrice, String currency, @NotNull TransactionKind kind, int amount,
                                   double price, ItemStack paymentItem, boolean admin, boolean remote) {
        super(player, owner, ownerName, shopId, location, item, mode, buyPrice, sellPrice, currency, kind, amount,
                price, paymentItem, admin, remote);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
