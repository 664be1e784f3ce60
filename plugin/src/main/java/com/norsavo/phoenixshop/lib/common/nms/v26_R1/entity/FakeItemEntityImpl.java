/*
 * Exposes an NMS ItemEntity as a DROPPED_ITEM fake entity, converting item stacks between Bukkit
 * and NMS form and reading and writing the pickup delay field directly. The setters set
 * metadataChanged but, unlike most fake entity setters, return nothing.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.ItemEntity;

import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {
    public FakeItemEntityImpl(JavaPlugin plugin, ItemEntity nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public ItemStack getItemStack() {
        // asCraftMirror gives a Bukkit view backed by the entity's own NMS stack, so edits to the
        // returned stack reach the entity without setting metadataChanged.
        return CraftItemStack.asCraftMirror(getNmsEntity().getItem());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        // asNMSCopy stores a copy, so later edits to the caller's stack do not reach the entity.
        getNmsEntity().setItem(CraftItemStack.asNMSCopy(stack));
        metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().pickupDelay;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Caps the delay at Short.MAX_VALUE, so 40000 is stored as 32767; negative values pass
        // through unchanged.
        getNmsEntity().pickupDelay = Math.min(delay, Short.MAX_VALUE);
        metadataChanged = true;
    }

    @Override
    public ItemEntity getNmsEntity() {
        return (ItemEntity) nmsEntity;
    }
}
