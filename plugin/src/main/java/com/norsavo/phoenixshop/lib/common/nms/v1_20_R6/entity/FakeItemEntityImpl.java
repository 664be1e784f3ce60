/*
 * Wraps a server-side dropped item entity, reading and writing its item stack and pickup delay
 * directly on the wrapped entity rather than through the Bukkit view; both setters raise the
 * inherited metadataChanged flag.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {

    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public org.bukkit.inventory.ItemStack getItemStack() {
        // asCraftMirror wraps the stack returned by p() without copying it into a new stack.
        return CraftItemStack.asCraftMirror(getNmsEntity().p());
    }

    @Override
    public void setItemStack(org.bukkit.inventory.ItemStack stack) {
        // asNMSCopy converts the caller's Bukkit stack into a separate server-side copy before it
        // is handed to a().
        getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        this.metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().j;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Only the upper end is capped: 40000 becomes 32767, while negative values are stored
        // unchanged.
        getNmsEntity().j = Math.min(delay, Short.MAX_VALUE);
        this.metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) nmsEntity;
    }
}
