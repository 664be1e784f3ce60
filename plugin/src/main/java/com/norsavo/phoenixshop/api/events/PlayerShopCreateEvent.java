/*
 * Event announcing a new player shop, carrying the owner, location, item, mode, prices and
 * currency stored in PlayerShopEvent. It is not Cancellable and keeps its own static handler list.
 */
package com.norsavo.phoenixshop.api.events;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class PlayerShopCreateEvent extends PlayerShopEvent {

    /**
     * Bukkit looks up listeners through getHandlerList, so this static list is shared by every
     * instance of this class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerShopCreateEvent(UUID owner, String ownerName, Location location, ItemStack item, String mode,
                                 double buyPrice, double sellPrice, String currency) {
        super(owner, ownerName, location, item, mode, buyPrice, sellPrice, currency);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
