package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;

import net.minecraft.world.entity.item.EntityItem;

import org.bukkit.craftbukkit.v1_21_R2.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implementation of {@link FakeItemEntity}, providing methods to manage the
 * item stack and pickup behavior of dropped item entities.
 * This class extends {@link FakeEntityImpl} to inherit basic entity functionality.
 */
public class FakeItemEntityImpl extends FakeEntityImpl implements FakeItemEntity {

    /**
     * Constructs a new {@link FakeItemEntityImpl}.
     *
     * @param plugin    The plugin that owns this entity
     * @param nmsEntity The NMS representation of the item entity
     */
    public FakeItemEntityImpl(JavaPlugin plugin, EntityItem nmsEntity) {
        // The type is always DROPPED_ITEM for this wrapper.
        super(plugin, FakeEntityType.DROPPED_ITEM, nmsEntity);
    }

    /**
     * Retrieves the item stack of the dropped item.
     *
     * @return The dropped item's {@link ItemStack}
     */
    @Override
    public ItemStack getItemStack() {
        // The stack comes back through asCraftMirror.
        return CraftItemStack.asCraftMirror(this.getNmsEntity().p());
    }

    /**
     * Sets the item stack of the dropped item.
     *
     * @param stack The {@link ItemStack} to set
     */
    @Override
    public void setItemStack(ItemStack stack) {
        // The Bukkit stack is converted with asNMSCopy before it is handed to the entity.
        this.getNmsEntity().a(CraftItemStack.asNMSCopy(stack));
        this.metadataChanged = true;
    }

    /**
     * Retrieves the pickup delay of the dropped item.
     *
     * @return The pickup delay in ticks (1 second = 20 ticks)
     */
    @Override
    public int getPickupDelay() {
        // The returned value is in ticks, per the method contract.
        return this.getNmsEntity().j;
    }

    /**
     * Sets the pickup delay of the dropped item.
     * <p>Increasing the pickup delay prevents immediate collection.</p>
     *
     * @param delay The pickup delay in ticks (1 second = 20 ticks)
     */
    @Override
    public void setPickupDelay(int delay) {
        // Values above Short.MAX_VALUE are capped, so 40000 is stored as 32767. Negative values
        // pass through unchanged.
        this.getNmsEntity().j = Math.min(delay, Short.MAX_VALUE);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the underlying NMS {@link EntityItem}.
     *
     * @return The NMS representation of the item entity
     */
    @Override
    public EntityItem getNmsEntity() {
        // The cast holds because the only constructor takes an EntityItem.
        return (EntityItem) this.nmsEntity;
    }
}
