package com.norsavo.phoenixshop.api.events;

import java.util.UUID;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** Details shared by events that run while or after a player shop trade happens. */
@Getter
public abstract class PlayerShopTradingEvent extends PlayerShopEvent {

    /**
     * These fields describe the trade itself, on top of the shop details in PlayerShopEvent.
     */
    private final Player player;
    private final String shopId;
    private final TransactionKind kind;
    private final int amount;
    private final double price;
    /** What the customer paid with. {@code null} when the trade is paid in money. */
    private final ItemStack paymentItem;
    /**
     * The admin and remote flags are stored as given.
     */
    private final boolean admin;
    private final boolean remote;

    protected PlayerShopTradingEvent(@NotNull Player player, UUID owner, String ownerName, @NotNull String shopId,
                                     Location location, @NotNull ItemStack item, String mode, double buyPrice,
                                     double sellPrice, String currency, @NotNull TransactionKind kind, int amount,
                                     double price, ItemStack paymentItem, boolean admin, boolean remote) {
        super(owner, ownerName, location, item, mode, buyPrice, sellPrice, currency);
        this.player = player;
        this.shopId = shopId;
        this.kind = kind;
        this.amount = amount;
        this.price = price;
        this.paymentItem = paymentItem;
        this.admin = admin;
        this.remote = remote;
    }

    /** Whether the trade was paid with items instead of money. */
    public boolean paysInItems() {
        // The only signal for an item payment is a non-null paymentItem.
        return paymentItem != null;
    }
}
