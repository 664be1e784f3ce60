// Stand-in for the Bukkit API (org.bukkit.Axis).
package org.bukkit;

public enum Axis {
    X,
    Y,
    Z
}
