// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.GlobalProtectedRegion): the region that covers a whole world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class GlobalProtectedRegion extends ProtectedRegion {
    public GlobalProtectedRegion(String id) {
        super(id);
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return BlockVector3.at(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return BlockVector3.at(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
}
