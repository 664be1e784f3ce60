/*
 * Exposes a dropped-item entity handle through FakeItemEntity, converting item stacks between
 * Bukkit and server form with CraftItemStack and setting metadataChanged on each write.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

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
        // asCraftMirror wraps the result of l() as a Bukkit ItemStack view instead of copying it.
        return CraftItemStack.asCraftMirror(getNmsEntity().l());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        // The caller's stack is converted with asNMSCopy, so later edits to that stack are not
        // seen by the entity.
        getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().i;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Caps at Short.MAX_VALUE: 40000 is stored as 32767, while negative values pass through
        // unchanged.
        getNmsEntity().i = Math.min(delay, Short.MAX_VALUE);
        metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) nmsEntity;
    }
}
