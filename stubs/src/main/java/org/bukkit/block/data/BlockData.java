// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData): a block's material and properties.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {

    Material getMaterial();

    String getAsString();

    boolean matches(BlockData data);

    BlockData clone();
}
