/*
 * Records, per viewing player's UUID, the entity IDs that should glow for that viewer alone, in
 * one process-wide instance reached through get. A ConcurrentHashMap keyed by viewer holds
 * concurrent key sets, and add and remove change them inside compute calls so a viewer's entry is
 * created and dropped atomically. Emptied sets are removed, so viewerCount counts only viewers
 * with at least one target. The static helpers set and test the GLOWING_FLAG bit in a flags byte.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.glow;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GlowOverrides {

    public static final byte GLOWING_FLAG = (byte) 0x40;

    public static final int MAX_TARGETS_PER_VIEWER = 256;

    private static final GlowOverrides INSTANCE = new GlowOverrides();

    private final Map<UUID, Set<Integer>> targetsByViewer = new ConcurrentHashMap<>();

    public static GlowOverrides get() { return INSTANCE; }

    public static byte withGlow(byte base) {
        return (byte) (base | GLOWING_FLAG);
    }

    public static boolean isGlowing(byte flags) {
        return (flags & GLOWING_FLAG) != 0;
    }

    /**
     * Capped at MAX_TARGETS_PER_VIEWER: with 256 targets a new ID is refused and false returned,
     * while an ID already present is re-added and also returns false.
     */
    public boolean add(UUID viewer, int targetId) {
        final boolean[] added = new boolean[1];
        targetsByViewer.compute(viewer, (uuid, targets) -> {
            targets = targets == null ? ConcurrentHashMap.newKeySet() : targets;
            if (targets.size() < MAX_TARGETS_PER_VIEWER || targets.contains(targetId))
                added[0] = targets.add(targetId);
            return targets.isEmpty() ? null : targets;
        });
        return added[0];
    }

    public boolean remove(UUID viewer, int targetId) {
        final boolean[] removed = new boolean[1];
        targetsByViewer.computeIfPresent(viewer, (uuid, targets) -> {
            removed[0] = targets.remove(targetId);
            return targets.isEmpty() ? null : targets;
        });
        return removed[0];
    }

    public boolean contains(UUID viewer, int targetId) {
        Set<Integer> targets = targetsByViewer.get(viewer);
        return targets != null && targets.contains(targetId);
    }

    /**
     * Returns the live set, or null for a viewer with no targets.
     */
    public Set<Integer> targets(UUID viewer) {
        return targetsByViewer.get(viewer);
    }

    public Set<Integer> clearViewer(UUID viewer) {
        Set<Integer> removed = targetsByViewer.remove(viewer);
        return removed == null ? Collections.emptySet() : removed;
    }

    /**
     * Goes through remove for each viewer, so viewers left with no targets are dropped from the
     * map.
     */
    public void clearTarget(int targetId) {
        for (UUID viewer : targetsByViewer.keySet())
            remove(viewer, targetId);
    }

    public void clearAll() {
        targetsByViewer.clear();
    }

    public int viewerCount() {
        return targetsByViewer.size();
    }

}
