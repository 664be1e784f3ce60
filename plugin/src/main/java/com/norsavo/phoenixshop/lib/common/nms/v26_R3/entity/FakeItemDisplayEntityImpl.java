/*
 * Wraps an item display entity object for the plugin's fake-entity interface, reading and writing
 * its item and display transform through the Bukkit view of that same object. Each setter sets the
 * inherited metadataChanged flag so the change goes out with the next metadata update, and returns
 * this for chaining. Transforms pass between the two enums by constant name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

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
        return (org.bukkit.entity.ItemDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        getBukkitEntity().setItemStack(itemStack);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        org.bukkit.entity.ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        // A null transform from Bukkit becomes NONE; any other value is looked up by its name, so
        // valueOf throws if a constant exists in only one of the two enums.
        return transform == null ? ItemDisplayTransform.NONE : ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        getBukkitEntity().setItemDisplayTransform(org.bukkit.entity.ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        this.metadataChanged = true;
        return this;
    }

}
