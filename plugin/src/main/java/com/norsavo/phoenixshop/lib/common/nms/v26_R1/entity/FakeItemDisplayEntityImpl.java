/*
 * Exposes an NMS item display entity as an ITEM_DISPLAY fake entity, reading and writing its item
 * and display transform through the Bukkit view of that same NMS entity. Each setter changes the
 * entity, sets metadataChanged and returns this so calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemDisplayEntity;

import net.minecraft.world.entity.Display;

import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemDisplayEntityImpl extends AbstractFakeDisplayEntityImpl implements FakeItemDisplayEntity {
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    @Override
    public Display.ItemDisplay getNmsEntity() {
        return (Display.ItemDisplay) nmsEntity;
    }

    @Override
    public org.bukkit.entity.ItemDisplay getBukkitEntity() {
        // The Bukkit view wraps the same NMS entity, so writes through it change the entity that
        // packets are built from.
        return (org.bukkit.entity.ItemDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        getBukkitEntity().setItemStack(itemStack);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeItemDisplayEntity.ItemDisplayTransform getItemDisplayTransform() {
        org.bukkit.entity.ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        // A null Bukkit transform is reported as NONE. Any other value is matched to the plugin
        // enum by constant name, so valueOf throws IllegalArgumentException if the plugin enum
        // lacks that name.
        return transform == null ? FakeItemDisplayEntity.ItemDisplayTransform.NONE : FakeItemDisplayEntity.ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(FakeItemDisplayEntity.ItemDisplayTransform transform) {
        // Maps by constant name in the other direction; a null argument fails at transform.name()
        // with a NullPointerException.
        getBukkitEntity().setItemDisplayTransform(org.bukkit.entity.ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        metadataChanged = true;
        return this;
    }
}
