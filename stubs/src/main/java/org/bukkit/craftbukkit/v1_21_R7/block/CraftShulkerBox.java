// Stand-in for the server's shulker box states (CraftBukkit's CraftShulkerBox).
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.DyeColor;
import org.bukkit.block.ShulkerBox;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;

public class CraftShulkerBox extends CraftContainer implements ShulkerBox {

    CraftShulkerBox(CraftBlock block, CraftBlockData data, CraftBlockEntity live, CraftBlockEntity snapshot, boolean placed) {
        super(block, data, live, snapshot, placed);
    }

    @Override
    public DyeColor getColor() {
        String name = getType().name();
        return name.equals("SHULKER_BOX") ? null : DyeColor.valueOf(name.substring(0, name.length() - "_SHULKER_BOX".length()));
    }
}
