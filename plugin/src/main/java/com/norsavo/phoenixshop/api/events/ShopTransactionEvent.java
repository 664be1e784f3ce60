/*
 * Event raised after a shop transaction, holding the player, shop, item, kind, lot count, price
 * and currency as final fields. Unlike ShopPreTransactionEvent, it has no setters and is not
 * Cancellable, so listeners can only read the result. The lot count becomes an item count through
 * getItemCount.
 */
package com.norsavo.phoenixshop.api.events;

import com.norsavo.phoenixshop.api.shop.Shop;
import com.norsavo.phoenixshop.api.shop.ShopItem;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a shop transaction completed.
 */
public class ShopTransactionEvent extends Event {

    /**
     * This static list is separate from ShopPreTransactionEvent's, so each event reaches only its
     * own listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    @Getter private final Player player;
    @Getter private final Shop shop;
    @Getter private final ShopItem item;
    @Getter private final TransactionKind kind;
    /** Number of lots; see {@link #getItemCount()}. */
    @Getter private final int amount;
    @Getter private final double price;
    @Getter private final String currency;

    public ShopTransactionEvent(@NotNull Player player, @NotNull Shop shop, @NotNull ShopItem item,
                                @NotNull TransactionKind kind, int amount, double price, @NotNull String currency) {
        this.player = player;
        this.shop = shop;
        this.item = item;
        this.kind = kind;
        this.amount = amount;
        this.price = price;
        this.currency = currency;
    }

    /** Number of items changing hands: {@link #getAmount()} times the item's amount. */
    public int getItemCount() {
        // Both factors are int. Example: 3 lots of an item whose amount is 16 gives 48 items.
        return amount * item.getAmount();
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
