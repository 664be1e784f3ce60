/*
 * Wraps a server-side item display entity so callers can read and change its shown item and its
 * display transform through the plugin's own interface types. Each setter writes through the
 * Bukkit view of the wrapped entity and then raises the inherited metadataChanged flag, so the
 * change is carried by the next metadata update. Getters read back through the same view and leave
 * the flag alone.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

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
    public ItemDisplay getBukkitEntity() {
        return (ItemDisplay) nmsEntity.getBukkitEntity();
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
        // A null Bukkit transform is reported as NONE. Otherwise the constant is matched by name,
        // so both enums must share constant names or valueOf throws IllegalArgumentException.
        return transform == null ? ItemDisplayTransform.NONE : ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform itemDisplayTransform) {
        // The mapping goes by name in this direction too. A null argument fails at name() with a
        // NullPointerException.
        getBukkitEntity().setItemDisplayTransform(org.bukkit.entity.ItemDisplay.ItemDisplayTransform.valueOf(itemDisplayTransform.name()));
        this.metadataChanged = true;
        return this;
    }
}
