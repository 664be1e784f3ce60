// Stand-in for the Bukkit API (org.bukkit.block.ShulkerBox).
package org.bukkit.block;

import org.bukkit.DyeColor;

public interface ShulkerBox extends Container, Lidded {

    DyeColor getColor();
}
