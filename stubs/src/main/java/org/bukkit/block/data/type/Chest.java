// Stand-in for the Bukkit API (org.bukkit.block.data.type.Chest): a chest's facing and whether it is half of a double chest.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Chest extends Directional {

    Type getType();

    void setType(Type type);

    enum Type {
        SINGLE,
        LEFT,
        RIGHT
    }
}
