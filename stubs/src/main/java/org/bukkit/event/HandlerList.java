// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): the listeners of one event type, sorted by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        baked = null;
    }

    public void registerAll(Collection<RegisteredListener> listeners) {
        for (RegisteredListener listener : listeners) {
            register(listener);
        }
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (listeners.remove(listener)) {
            baked = null;
        }
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(listener -> listener.getPlugin().equals(plugin))) {
            baked = null;
        }
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(registered -> registered.getListener().equals(listener))) {
            baked = null;
        }
    }

    /** The listeners in call order: by priority, then in the order they were registered. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] handlers = baked;
        if (handlers == null) {
            synchronized (this) {
                List<RegisteredListener> sorted = new ArrayList<>(listeners);
                sorted.sort((a, b) -> a.getPriority().compareTo(b.getPriority()));
                handlers = sorted.toArray(new RegisteredListener[0]);
                baked = handlers;
            }
        }
        return handlers;
    }

    public static void unregisterAll() {
        for (HandlerList list : ALL_LISTS) {
            synchronized (list) {
                list.listeners.clear();
                list.baked = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL_LISTS) {
            list.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL_LISTS) {
            list.unregister(listener);
        }
    }

    public static List<HandlerList> getHandlerLists() {
        return new ArrayList<>(ALL_LISTS);
    }
}
