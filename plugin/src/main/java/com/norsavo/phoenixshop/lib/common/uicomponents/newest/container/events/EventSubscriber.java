/*
 * Single-method callback that receives one event of type T per call.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.events;

@FunctionalInterface
public interface EventSubscriber<T> {
    void onEvent(T event);
}
