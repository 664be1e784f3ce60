// Stand-in for the Bukkit API (org.bukkit.event.inventory.DragType): one item per slot (right) or the stack split evenly (left).
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE,
    EVEN
}
