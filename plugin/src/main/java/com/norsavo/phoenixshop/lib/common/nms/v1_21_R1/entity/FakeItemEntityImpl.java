/*
 * Wraps an NMS dropped-item entity as a FakeItemEntity, converting item stacks between Bukkit and
 * NMS forms through CraftItemStack and reading and writing the pickup delay directly on the NMS
 * field j; both setters raise the inherited metadataChanged flag.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {

    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public ItemStack getItemStack() {
        return CraftItemStack.asCraftMirror(getNmsEntity().p());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().j;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Values above Short.MAX_VALUE are capped, so 40000 is stored as 32767; smaller values,
        // negatives included, are kept as given.
        getNmsEntity().j = Math.min(delay, Short.MAX_VALUE);
        metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) super.nmsEntity;
    }

}
