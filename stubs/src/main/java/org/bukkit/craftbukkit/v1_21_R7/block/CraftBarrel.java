// Stand-in for the server's barrel states (CraftBukkit's CraftBarrel).
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.block.Barrel;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;

public class CraftBarrel extends CraftContainer implements Barrel {

    CraftBarrel(CraftBlock block, CraftBlockData data, CraftBlockEntity live, CraftBlockEntity snapshot, boolean placed) {
        super(block, data, live, snapshot, placed);
    }
}
