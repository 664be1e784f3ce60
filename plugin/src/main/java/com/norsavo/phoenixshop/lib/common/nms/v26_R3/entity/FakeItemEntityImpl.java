/*
 * Wraps a dropped-item entity object, converting its item between Bukkit and server stacks and
 * flagging metadata changes for the next update.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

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
        // asCraftMirror wraps the entity's own stack without copying it, so edits to the result
        // change the entity directly and set no flag.
        return CraftItemStack.asCraftMirror(this.getNmsEntity().getItem());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.getNmsEntity().setItem(CraftItemStack.asNMSCopy(stack));
        this.metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return this.getNmsEntity().pickupDelay;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Caps the delay at Short.MAX_VALUE, so 40000 is stored as 32767; smaller values, negative
        // ones included, are kept as given.
        this.getNmsEntity().pickupDelay = Math.min(delay, Short.MAX_VALUE);
        this.metadataChanged = true;
    }

    @Override
    public ItemEntity getNmsEntity() {
        return (ItemEntity) nmsEntity;
    }

}
