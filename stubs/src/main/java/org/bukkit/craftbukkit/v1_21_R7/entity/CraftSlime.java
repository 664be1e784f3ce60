// Stand-in for the server's slimes (CraftBukkit's CraftSlime).
package org.bukkit.craftbukkit.v1_21_R7.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Slime;

public class CraftSlime extends CraftLivingEntity implements Slime {

    private int size = 1;

    CraftSlime(CraftWorld world, Location location) {
        super(world, location, EntityType.SLIME, null);
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }
}
