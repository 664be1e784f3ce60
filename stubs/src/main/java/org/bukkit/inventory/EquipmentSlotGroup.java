// Stand-in for the Bukkit API (org.bukkit.inventory.EquipmentSlotGroup): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.inventory;

public final class EquipmentSlotGroup {

    private EquipmentSlotGroup() {
    }
}
