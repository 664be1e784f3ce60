// Stand-in for the Bukkit API (org.bukkit.inventory.EntityEquipment): only the members PhoenixShop calls.
package org.bukkit.inventory;

public interface EntityEquipment {

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);
}
