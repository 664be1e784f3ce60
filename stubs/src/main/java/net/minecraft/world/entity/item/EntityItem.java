// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.item.EntityItem), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

/**
 * The server's dropped item (Spigot name EntityItem; Mojang
 * ItemEntity): its stack ({@code e()}, {@code a(ItemStack)}) and pickup delay in ticks (field
 * {@code l}).
 */
public class EntityItem extends Entity {
    /** Pickup delay. */
    public int l;
    private ItemStack item = ItemStack.EMPTY;

    public EntityItem(EntityTypes<? extends EntityItem> type, World level) {
        super(type, level);
    }

    public ItemStack e() {
        return item;
    }

    public void a(ItemStack item) {
        this.item = item;
    }
}
