/*
 * Wraps a dropped-item NMS EntityItem as a FakeItemEntity. Item stacks are converted between
 * Bukkit and NMS form through CraftItemStack, and each write sets metadataChanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {

    public FakeItemEntityImpl(JavaPlugin plugin, final EntityItem nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public ItemStack getItemStack() {
        return CraftItemStack.asCraftMirror(getNmsEntity().e());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        // The Bukkit stack is turned into an NMS stack with asNMSCopy before being handed to a().
        getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().l;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Delays above 32767 are capped, so 40000 is stored in l as 32767; smaller and negative
        // values are stored unchanged.
        getNmsEntity().l = Math.min(delay, 32767);
        metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) nmsEntity;
    }
}
