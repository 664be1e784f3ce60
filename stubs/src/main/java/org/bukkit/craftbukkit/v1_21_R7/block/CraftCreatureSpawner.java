// Stand-in for the server's spawner states (CraftBukkit's CraftCreatureSpawner).
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.block.CreatureSpawner;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.entity.EntityType;

public class CraftCreatureSpawner extends CraftBlockEntityState implements CreatureSpawner {

    CraftCreatureSpawner(CraftBlock block, CraftBlockData data, CraftBlockEntity live, CraftBlockEntity snapshot, boolean placed) {
        super(block, data, live, snapshot, placed);
    }

    @Override
    public EntityType getSpawnedType() {
        return snapshot.spawnedType;
    }

    @Override
    public void setSpawnedType(EntityType type) {
        snapshot.spawnedType = type;
    }
}
