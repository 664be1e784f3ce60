// Stand-in for the Bukkit API (org.bukkit.inventory.meta.MapMeta): a filled map.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface MapMeta extends ItemMeta {

    boolean hasColor();

    Color getColor();

    void setColor(Color color);

    boolean isScaling();

    void setScaling(boolean value);
}
