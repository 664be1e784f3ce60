/*
 * Bridges the plugin's generic EventBus onto Bukkit's event system. subscribe registers one
 * executor per handler against a single shared, empty listener object. trigger fires events on the
 * main server thread, hopping there through the plugin scheduler when called from another thread.
 * shutdown unregisters that shared listener, which drops every subscription made through subscribe
 * at once; listeners added with registerListener have to be removed separately.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.eventbus;

import com.norsavo.phoenixshop.sdk.api.plugin.eventbus.EventBus;
import com.norsavo.phoenixshop.sdk.api.utilities.Validate;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class ServerEventBus implements EventBus {

    private final ServerPlugin plugin;
    /**
     * Empty listener that owns all subscribe registrations, giving shutdown one handle to remove
     * them all.
     */
    private final EventBusListener listener = new EventBusListener();

    public ServerEventBus(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
    }

    public void shutdown() {
        HandlerList.unregisterAll(listener);
    }

    public void registerListener(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin.getOriginal());
    }

    public void unregisterListener(Listener listener) {
        HandlerList.unregisterAll(listener);
    }
    
    @Override
    public <T> void subscribe(Class<T> eventClass, Consumer<T> handler) {
        // Only Bukkit Event subclasses are accepted, and the unchecked cast below relies on this
        // check.
        Validate.isTrue(Event.class.isAssignableFrom(eventClass), "Event is not bukkit");

        Bukkit.getPluginManager().registerEvent((Class<? extends Event>) eventClass, listener, EventPriority.NORMAL, (listener, event) -> {
            // Guards the cast so the handler only ever receives instances of the class it asked
            // for.
            if (eventClass.isInstance(event)) {
                handler.accept(eventClass.cast(event));
            }
        }, plugin.getOriginal());
    }

    @Override
    public void trigger(Object event) {
        Validate.isTrue(event instanceof Event, "Event is not bukkit");

        // On the main thread, the event fires at once. From any other thread it is queued with
        // runSync, so trigger returns before any handler has run.
        if(Bukkit.isPrimaryThread()) {
            Bukkit.getPluginManager().callEvent((Event) event);
        } else {
            plugin.getScheduler().runSync(() -> Bukkit.getPluginManager().callEvent((Event) event));
        }
    }

    private static class EventBusListener implements org.bukkit.event.Listener {

    }
}
