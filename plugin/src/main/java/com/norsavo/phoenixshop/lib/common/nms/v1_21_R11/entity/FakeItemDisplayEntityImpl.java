/*
 * Wraps a server-side item display entity so the plugin can read and change the shown item and its
 * display transform. Every read and write goes through the platform's ItemDisplay view of the same
 * entity. Each setter raises the inherited metadataChanged flag and returns this for chaining.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemDisplayEntity;

import net.minecraft.world.entity.Display;

import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeItemDisplayEntityImpl
        extends AbstractFakeDisplayEntityImpl
        implements FakeItemDisplayEntity {
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    @Override
    public Display.ItemDisplay getNmsEntity() {
        // The constructor only takes a Display.ItemDisplay, which is the type this cast expects.
        return (Display.ItemDisplay) this.nmsEntity;
    }

    @Override
    public ItemDisplay getBukkitEntity() {
        return (ItemDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return this.getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        this.getBukkitEntity().setItemStack(itemStack);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        ItemDisplay.ItemDisplayTransform transform = this.getBukkitEntity().getItemDisplayTransform();
        // A null transform from the platform is reported as NONE. Otherwise the value is matched
        // to the plugin enum by constant name, so both enums must share names or valueOf throws
        // IllegalArgumentException.
        return transform == null ? ItemDisplayTransform.NONE : ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // The same name matching is used in the other direction, so a plugin constant with no
        // platform twin throws here.
        this.getBukkitEntity()
                .setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        this.metadataChanged = true;
        return this;
    }
}
