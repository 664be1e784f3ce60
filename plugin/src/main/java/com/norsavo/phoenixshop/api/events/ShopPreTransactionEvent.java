package com.norsavo.phoenixshop.api.events;

import com.norsavo.phoenixshop.api.shop.Shop;
import com.norsavo.phoenixshop.api.shop.ShopItem;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a shop transaction is carried out.
 * Listeners can cancel it or change the price.
 */
public class ShopPreTransactionEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Getter private final Player player;
    @Getter private final Shop shop;
    @Getter private final ShopItem item;
    @Getter private final TransactionKind kind;
    @Getter private final int amount;
    @Getter private final String currency;

    /**
     * This is the only field listeners can change, through setPrice.
     */
    @Getter private double price;

    /**
     * Lombok makes the setter; isCancelled is written out below to satisfy Cancellable.
     */
    @Setter private boolean cancelled;

    public ShopPreTransactionEvent(@NotNull Player player, @NotNull Shop shop, @NotNull ShopItem item,
                                   @NotNull TransactionKind kind, int amount, double price, @NotNull String currency) {
        this.player = player;
        this.shop = shop;
        this.item = item;
        this.kind = kind;
        this.amount = amount;
        this.price = price;
        this.currency = currency;
    }

    /** Changes the price of the transaction. Negative values count as zero. */
    public void setPrice(double price) {
        // The floor keeps listeners from turning a charge into a payout.
        this.price = Math.max(0, price);
    }

    /** Number of items changing hands: {@link #getAmount()} times the item's amount. */
    public int getItemCount() {
        // For example 3 lots of an item sold in 16 give 48; large values can overflow int.
        return amount * item.getAmount();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
