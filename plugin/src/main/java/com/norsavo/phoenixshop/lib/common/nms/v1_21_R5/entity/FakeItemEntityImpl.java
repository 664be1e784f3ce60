/*
 * Adapts a server-internal dropped-item entity to FakeItemEntity by reading and writing its item
 * and pickup delay directly on the wrapped entity, raising metadataChanged after each write.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_21_R4.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {

    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem entity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, entity);
    }

    @Override
    public ItemStack getItemStack() {
        // Returns a CraftItemStack mirror rather than a copy, so the Bukkit stack reflects the
        // entity's internal stack.
        return CraftItemStack.asCraftMirror(getNmsEntity().e());
    }

    @Override
    public void setItemStack(ItemStack item) {
        // Converts to a server-side copy first, so later edits to the caller's stack do not reach
        // the entity.
        getNmsEntity().a(CraftItemStack.asNMSCopy(item));
        this.metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().l;
    }

    @Override
    public void setPickupDelay(int delay) {
        // Caps the delay at Short.MAX_VALUE, e.g. 40000 becomes 32767, while smaller values pass
        // through unchanged.
        getNmsEntity().l = Math.min(delay, Short.MAX_VALUE);
        this.metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) nmsEntity;
    }
}
