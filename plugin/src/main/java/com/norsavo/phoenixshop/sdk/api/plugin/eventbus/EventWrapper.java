package com.norsavo.phoenixshop.sdk.api.plugin.eventbus;

import com.norsavo.phoenixshop.sdk.api.internal.Wrappable;

/**
 * Marker interface for wrappable events.
 */
public interface EventWrapper extends Wrappable {
}
