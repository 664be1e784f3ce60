/*
 * Event describing one edit a player makes to a shop, with the shop, optional category, item, kind
 * of change and new value all given as strings. Lombok's @Getter supplies the getters. It is not
 * Cancellable and keeps its own handler list.
 */
package com.norsavo.phoenixshop.api.events;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

@Getter
public class ShopEditEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String shop;
    /** May be null. */
    private final String category;
    private final String item;
    private final String change;
    private final String value;

    public ShopEditEvent(@NotNull Player player, String shop, String category, String item,
                         @NotNull String change, String value) {
        this.player = player;
        this.shop = shop;
        this.category = category;
        this.item = item;
        this.change = change;
        this.value = value;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
