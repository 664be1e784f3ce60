// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion): a box-shaped region.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedCuboidRegion extends ProtectedRegion {
    private final BlockVector3 minimum;
    private final BlockVector3 maximum;

    /** The two corners may be given in any order. */
    public ProtectedCuboidRegion(String id, BlockVector3 corner, BlockVector3 otherCorner) {
        super(id);
        this.minimum = BlockVector3.at(Math.min(corner.getBlockX(), otherCorner.getBlockX()),
                Math.min(corner.getBlockY(), otherCorner.getBlockY()), Math.min(corner.getBlockZ(), otherCorner.getBlockZ()));
        this.maximum = BlockVector3.at(Math.max(corner.getBlockX(), otherCorner.getBlockX()),
                Math.max(corner.getBlockY(), otherCorner.getBlockY()), Math.max(corner.getBlockZ(), otherCorner.getBlockZ()));
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return minimum;
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return maximum;
    }
}
