// Stand-in for the Bukkit API (org.bukkit.inventory.meta.SpawnEggMeta): a spawn egg (XSeries looks this type up by name).
package org.bukkit.inventory.meta;

import org.bukkit.entity.EntityType;

public interface SpawnEggMeta extends ItemMeta {

    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);
}
