/*
 * Declares subscribing a consumer by event class and triggering an event object.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.eventbus;

import java.util.function.Consumer;

public interface EventBus {
    <T> void subscribe(Class<T> eventClass, Consumer<T> listener);

    <T> void trigger(T event);
}
