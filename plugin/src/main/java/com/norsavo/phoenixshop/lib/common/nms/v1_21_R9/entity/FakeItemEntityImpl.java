/*
 * Wraps a dropped item entity as a FakeItemEntity, working directly on the NMS object. Stacks
 * cross the boundary through CraftItemStack: reads return a Craft mirror of what e() returns, and
 * writes pass an NMS copy of the Bukkit stack to a(). The field l is read and written as the
 * pickup delay, and both setters raise metadataChanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {

    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public ItemStack getItemStack() {
        return CraftItemStack.asCraftMirror(getNmsEntity().e());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().l;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Values above 32767 are clamped, e.g. 40000 is stored as 32767; negative values pass
        // through unchanged.
        getNmsEntity().l = Math.min(delay, 32767);
        metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) nmsEntity;
    }
}
