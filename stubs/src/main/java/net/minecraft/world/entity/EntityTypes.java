// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.EntityTypes), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.EntityItem;

/**
 * The server's entity types (Spigot name EntityTypes; Mojang
 * EntityType), by their key (e.g. "item"). {@code av} is ITEM, as the adapter calls it.
 */
public final class EntityTypes<T extends Entity> {
    /** ITEM. */
    public static final EntityTypes<EntityItem> av = new EntityTypes<>("item");

    private final String key;

    public EntityTypes(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
