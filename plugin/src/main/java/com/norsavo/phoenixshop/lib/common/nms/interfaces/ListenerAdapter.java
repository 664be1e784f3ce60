package com.norsavo.phoenixshop.lib.common.nms.interfaces;

import org.bukkit.event.Listener;

/**
 * Version-specific listener that re-fires server events as the library's own events; it is
 * registered like any other listener.
 */
public interface ListenerAdapter extends Listener {
}
