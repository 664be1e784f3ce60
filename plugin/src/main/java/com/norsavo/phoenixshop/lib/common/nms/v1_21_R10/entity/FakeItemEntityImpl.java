/*
 * Adapts a dropped-item NMS entity to the FakeItemEntity interface, converting stacks with
 * CraftItemStack and raising the inherited metadataChanged flag on every write.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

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
        // asCraftMirror wraps the NMS value instead of copying it, while setItemStack stores an
        // asNMSCopy of the caller's stack.
        return CraftItemStack.asCraftMirror(getNmsEntity().e());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        this.metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().l;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Caps the delay at Short.MAX_VALUE, so 40000 becomes 32767. Smaller values, negatives
        // included, are stored as given in the same field getPickupDelay reads.
        getNmsEntity().l = Math.min(delay, Short.MAX_VALUE);
        this.metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) nmsEntity;
    }
}
