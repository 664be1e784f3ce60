/*
 * Adapts a server-side dropped-item entity to FakeItemEntity, converting item stacks between
 * Bukkit and NMS with CraftItemStack and setting metadataChanged on each write.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {
    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public ItemStack getItemStack() {
        // The NMS stack is wrapped with asCraftMirror before it is handed to Bukkit callers.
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
        // Delays above Short.MAX_VALUE are capped, e.g. 40000 becomes 32767, while smaller and
        // negative values pass through unchanged.
        getNmsEntity().l = Math.min(delay, Short.MAX_VALUE);
        metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return ((EntityItem) nmsEntity);
    }
}
