/*
 * Display entity that renders an ItemStack, with a transform choosing which item-rendering context
 * it imitates, from NONE through the hand, head, GUI, ground and FIXED modes.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import org.bukkit.inventory.ItemStack;

public interface FakeItemDisplayEntity extends FakeDisplayEntity {
    ItemStack getItemStack();
    FakeItemDisplayEntity setItemStack(ItemStack itemStack);
    ItemDisplayTransform getItemDisplayTransform();
    FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform);

    enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED;
    }
}
