// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_21_R7.entity.CraftFrog) of the Minecraft 1.21.11 server: a frog and its variant.
package org.bukkit.craftbukkit.v1_21_R7.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Frog;

public class CraftFrog extends CraftLivingEntity implements Frog {

    private Variant variant = Variant.TEMPERATE;

    CraftFrog(CraftWorld world, Location location) {
        super(world, location, EntityType.FROG, null);
    }

    @Override
    public Variant getVariant() {
        return variant;
    }

    @Override
    public void setVariant(Variant variant) {
        this.variant = variant;
    }
}
