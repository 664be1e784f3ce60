/*
 * Exposes a dropped item entity's stack and pickup delay, converting between Bukkit and server
 * item stacks. Each setter also raises metadataChanged so the new value is picked up on the next
 * metadata update.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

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
        // asCraftMirror wraps the entity's own server stack instead of copying it.
        return CraftItemStack.asCraftMirror(getNmsEntity().getItem());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        // asNMSCopy stores a copy, so later edits to the caller's stack do not reach the entity.
        getNmsEntity().setItem(CraftItemStack.asNMSCopy(stack));
        this.metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().pickupDelay;
    }

    @Override
    public void setPickupDelay(int pickupDelay) {
        // Values above Short.MAX_VALUE are capped. For example, 40000 becomes 32767. Negative
        // values pass through unchanged.
        getNmsEntity().pickupDelay = Math.min(pickupDelay, Short.MAX_VALUE);
        this.metadataChanged = true;
    }

    @Override
    public ItemEntity getNmsEntity() {
        return (ItemEntity) nmsEntity;
    }
}
