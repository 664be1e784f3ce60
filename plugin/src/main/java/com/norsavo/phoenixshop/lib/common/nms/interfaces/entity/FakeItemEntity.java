/*
 * Fake entity holding an ItemStack and a pickup delay, both with getters and void setters.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import org.bukkit.inventory.ItemStack;

public interface FakeItemEntity extends FakeEntity{
    ItemStack getItemStack();
    void setItemStack(ItemStack itemStack);
    int getPickupDelay();
    void setPickupDelay(int pickupDelay);
}
