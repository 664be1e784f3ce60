// Stand-in for dynmap's marker API (org.dynmap.markers.MarkerAPI): marker sets by id, and the
// built-in icons "default" and "chest".
package org.dynmap.markers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerAPI {
    final Map<String, MarkerSet> sets = new ConcurrentHashMap<>();
    private final Map<String, MarkerIcon> icons = Map.of("default", new MarkerIcon("default"), "chest", new MarkerIcon("chest"));

    public MarkerSet getMarkerSet(String id) {
        return sets.get(id);
    }

    /** Null when a set with that id exists already. */
    public MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> icons, boolean persistent) {
        MarkerSet set = new MarkerSet(this, id, label);
        return sets.putIfAbsent(id, set) == null ? set : null;
    }

    public MarkerIcon getMarkerIcon(String id) {
        return icons.get(id);
    }
}
