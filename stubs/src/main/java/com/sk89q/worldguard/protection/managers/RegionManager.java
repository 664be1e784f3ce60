// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.managers.RegionManager): the regions of one world.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = Collections.synchronizedMap(new LinkedHashMap<>());

    /** A region with the same id is replaced. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    public ProtectedRegion removeRegion(String id) {
        return regions.remove(id.toLowerCase(Locale.ROOT));
    }

    /** Ids are compared ignoring case. */
    public ProtectedRegion getRegion(String id) {
        return regions.get(id.toLowerCase(Locale.ROOT));
    }

    public Map<String, ProtectedRegion> getRegions() {
        synchronized (regions) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(regions));
        }
    }

    /** The regions holding the position, highest priority first. */
    public List<ProtectedRegion> getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> applicable = new ArrayList<>();
        synchronized (regions) {
            for (ProtectedRegion region : regions.values()) {
                if (region.contains(position)) {
                    applicable.add(region);
                }
            }
        }
        applicable.sort(Comparator.comparingInt(ProtectedRegion::getPriority).reversed());
        return applicable;
    }
}
