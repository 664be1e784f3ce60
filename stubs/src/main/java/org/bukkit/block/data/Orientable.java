// Stand-in for the Bukkit API (org.bukkit.block.data.Orientable).
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {

    Axis getAxis();

    void setAxis(Axis axis);
}
