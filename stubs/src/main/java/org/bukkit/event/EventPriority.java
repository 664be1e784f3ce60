// Stand-in for the Bukkit API (org.bukkit.event.EventPriority): the order handlers run in, LOWEST first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
