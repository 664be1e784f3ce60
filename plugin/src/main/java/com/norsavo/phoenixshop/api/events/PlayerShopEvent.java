/*
 * Holds the details shared by player shop events: owner id and name, location, item, mode, buy and
 * sell price, and currency. Lombok's @Getter generates one getter per field. The fields are final
 * and are set once by the protected constructor. No handler list is declared here, so each
 * concrete subclass must supply its own.
 */
package com.norsavo.phoenixshop.api.events;

import java.util.UUID;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Details shared by events that tell add-ons about player shops.
 */
@Getter
public abstract class PlayerShopEvent extends Event {

    private final UUID owner;
    private final String ownerName;
    private final Location location;
    private final ItemStack item;
    private final String mode;
    private final double buyPrice;
    private final double sellPrice;
    private final String currency;

    protected PlayerShopEvent(UUID owner, String ownerName, Location location, ItemStack item, String mode,
                              double buyPrice, double sellPrice, String currency) {
        this.owner = owner;
        this.ownerName = ownerName;
        this.location = location;
        this.item = item;
        this.mode = mode;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.currency = currency;
    }
}
