/*
 * Wraps an NMS EntityItem as a FakeItemEntity. The item stack is converted between Bukkit and NMS
 * form with CraftItemStack, and field i is read and written directly. Both setters set
 * metadataChanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {

    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public ItemStack getItemStack() {
        // asCraftMirror wraps what l() returns without copying it into a new Bukkit stack.
        return CraftItemStack.asCraftMirror(this.getNmsEntity().l());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        // asNMSCopy builds a separate NMS stack, so later edits to the caller's stack do not reach
        // the entity.
        this.getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        this.metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return this.getNmsEntity().i;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Only the upper bound is clamped, to Short.MAX_VALUE. For example, 40000 is stored as
        // 32767, while a negative delay is stored unchanged.
        this.getNmsEntity().i = Math.min(delay, 32767);
        this.metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) this.nmsEntity;
    }

}
