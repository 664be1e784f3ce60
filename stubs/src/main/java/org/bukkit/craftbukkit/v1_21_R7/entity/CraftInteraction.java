// Stand-in for the server's interaction entities (CraftBukkit's CraftInteraction).
package org.bukkit.craftbukkit.v1_21_R7.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;

public class CraftInteraction extends CraftEntity implements Interaction {

    private float width = 1;
    private float height = 1;
    private boolean responsive;

    CraftInteraction(CraftWorld world, Location location) {
        super(world, location, EntityType.INTERACTION, null);
    }

    @Override
    public float getInteractionWidth() {
        return width;
    }

    @Override
    public void setInteractionWidth(float width) {
        this.width = width;
    }

    @Override
    public float getInteractionHeight() {
        return height;
    }

    @Override
    public void setInteractionHeight(float height) {
        this.height = height;
    }

    @Override
    public boolean isResponsive() {
        return responsive;
    }

    @Override
    public void setResponsive(boolean response) {
        this.responsive = response;
    }
}
