/*
 * Wraps a dropped-item NMS entity as a FakeItemEntity, reading and writing its stack and pickup
 * delay directly on the NMS object through q(), a(...) and field h, and raising the inherited
 * metadataChanged flag after each write.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {
    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem nmsEntity) {
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    @Override
    public ItemStack getItemStack() {
        return CraftItemStack.asCraftMirror(getNmsEntity().q());
    }

    @Override
    public void setItemStack(ItemStack itemStack) {
        getNmsEntity().a(CraftItemStack.asNMSCopy(itemStack));
        metadataChanged = true;
    }

    @Override
    public int getPickupDelay() {
        return getNmsEntity().h;
    }

    @Override
    public void setPickupDelay(int pickupDelay) {
        // Values above Short.MAX_VALUE are capped, so 40000 is stored as 32767; values at or below
        // it, negatives included, are stored unchanged.
        getNmsEntity().h = Math.min(pickupDelay, Short.MAX_VALUE);
        metadataChanged = true;
    }

    @Override
    public EntityItem getNmsEntity() {
        return (EntityItem) nmsEntity;
    }
}
