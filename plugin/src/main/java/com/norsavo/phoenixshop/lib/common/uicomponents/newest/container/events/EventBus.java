/*
 * Routes events to handlers registered either under an event class or under a string key, both
 * kept in one map from key to handler list. Handlers run in registration order, synchronously on
 * the publishing thread.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EventBus<T> {
    private final Map<Object, List<Consumer<T>>> subscribers = new HashMap<>();

    public EventBus<T> subscribe(Class<? extends T> eventType, Consumer<T> subscriber) {
        return subscribeInternal(eventType, subscriber);
    }

    public EventBus<T> subscribe(String key, Consumer<T> subscriber) {
        return subscribeInternal(key, subscriber);
    }

    public void publish(T event) {
        // Lookup uses the exact runtime class, so a handler subscribed to a supertype never
        // receives subclass events, and an unmatched event reaches no handler.
        List<Consumer<T>> subs = subscribers.getOrDefault(event.getClass(), Collections.emptyList());
        for (Consumer<T> handler : subs) {
            handler.accept(event);
        }
    }

    public void publish(String key) {
        List<Consumer<T>> subs = subscribers.getOrDefault(key, Collections.emptyList());
        for (Consumer<T> handler : subs) {
            // key-based events carry no payload
            handler.accept(null);
        }
    }

    private EventBus<T> subscribeInternal(Object key, Consumer<T> subscriber) {
        // Class and String keys share the map without colliding, since a Class never equals a
        // String.
        subscribers.computeIfAbsent(key, k -> new ArrayList<>()).add(subscriber);
        return this;
    }
}
