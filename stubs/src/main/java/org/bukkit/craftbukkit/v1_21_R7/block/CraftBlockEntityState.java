// Stand-in for the server's tile states (CraftBukkit's CraftBlockEntityState): a block state with a copy of its block entity and data container.
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.block.TileState;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.persistence.PersistentDataContainer;

public class CraftBlockEntityState extends CraftBlockState implements TileState {

    protected final CraftBlockEntity live;
    protected final CraftBlockEntity snapshot;

    protected CraftBlockEntityState(CraftBlock block, CraftBlockData data, CraftBlockEntity live, CraftBlockEntity snapshot,
            boolean placed) {
        super(block, data, placed);
        this.live = live;
        this.snapshot = snapshot;
    }

    /** The block entity copy this state holds (what an item meta keeps). */
    public CraftBlockEntity getSnapshot() {
        return snapshot;
    }

    @Override
    protected void writeBlockEntity(CraftBlockEntity target) {
        if (target != null) {
            snapshot.applyTo(target);
        }
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return snapshot.persistentData;
    }
}
