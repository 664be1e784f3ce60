// Stand-in for the tracked-entity part of ModelEngine's entity data: players a model is forced on or
// hidden from.
package com.ticxo.modelengine.api.entity.data;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TrackedViewers {
    private final Set<UUID> forcedViewers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> forcedHidden = ConcurrentHashMap.newKeySet();

    public void addForcedViewer(UUID player) {
        forcedViewers.add(player);
        forcedHidden.remove(player);
    }

    public void removeForcedViewer(UUID player) {
        forcedViewers.remove(player);
    }

    public void addForcedHidden(UUID player) {
        forcedHidden.add(player);
        forcedViewers.remove(player);
    }

    public void removeForcedHidden(UUID player) {
        forcedHidden.remove(player);
    }
}
