// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.RegionContainer): a region manager per world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionContainer {
    private final Map<World, RegionManager> managers = new ConcurrentHashMap<>();

    /** Every world has a manager, made empty the first time it is asked for. */
    public RegionManager get(World world) {
        return managers.computeIfAbsent(world, unused -> new RegionManager());
    }

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }
}
