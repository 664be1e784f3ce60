/*
 * Bukkit event reporting a player's attack or interaction with an entity known only by its numeric
 * id, plus the hand used. The constructor marks every instance asynchronous. callEvent then runs
 * the listeners itself when it is already off the primary thread, and otherwise hands them to the
 * plugin's async scheduler.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.events;

import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

@Getter
public class AsyncPlayerInteractFakeEntityEvent extends Event {

    /**
     * Shared by all instances; Bukkit finds it through getHandlerList when it registers listeners.
     */
    private final static HandlerList handlers;
    private final Player player;
    private final int entityId;
    private final FakeInteract interact;
    private final FakeHand hand;

    public AsyncPlayerInteractFakeEntityEvent(Player player, int entityId, FakeInteract interact, FakeHand hand) {
        // Passing true makes isAsynchronous return true for this event.
        super(true);
        this.player = player;
        this.entityId = entityId;
        this.interact = interact;
        this.hand = hand;
    }

    static {
        handlers = new HandlerList();
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public void callEvent(ServerPlugin plugin) {
        // A disabled plugin drops the event. Each scheduled task repeats the check because the
        // plugin can be disabled before the task runs.
        if (!plugin.isEnabled()) return;
        if (!this.isAsynchronous()) {
            plugin.getScheduler().execute(this.player, () -> {
                if (!plugin.isEnabled()) return;
                Bukkit.getPluginManager().callEvent(this);
            });
            return;
        }
        // Bukkit refuses to fire an asynchronous event from the primary thread, so that case is
        // moved onto the async scheduler.
        if (Bukkit.isPrimaryThread()) {
            plugin.getScheduler().runAsync(() -> {
                if (!plugin.isEnabled()) return;
                Bukkit.getPluginManager().callEvent(this);
            });
        } else {
            Bukkit.getPluginManager().callEvent(this);
        }
    }

    public enum FakeInteract {
        ATTACK, INTERACT, INTERACT_AT
    }

    public enum FakeHand {
        MAIN_HAND, OFF_HAND
    }
}
