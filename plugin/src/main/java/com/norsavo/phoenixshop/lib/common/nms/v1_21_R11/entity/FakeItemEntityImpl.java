/*
 * Wraps a server-side dropped-item entity so the plugin can read and set the carried stack and the
 * pickup delay. It converts between platform and server item stacks, and its setters raise the
 * inherited metadataChanged flag.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {
    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public ItemStack getItemStack() {
        // asCraftMirror wraps the server stack rather than copying it, so edits to the returned
        // stack act on the entity's own stack without raising metadataChanged.
        return CraftItemStack.asCraftMirror(this.getNmsEntity().e());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        // asNMSCopy stores a copy, so later changes to the caller's stack do not reach the entity.
        this.getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        this.metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return this.getNmsEntity().l;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Values above Short.MAX_VALUE are cut down, so 40000 becomes 32767. Negative values pass
        // through unchanged.
        this.getNmsEntity().l = Math.min(delay, Short.MAX_VALUE);
        this.metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) this.nmsEntity;
    }
}
