// Stand-in for a dynmap marker set (org.dynmap.markers.MarkerSet).
package org.dynmap.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    private final MarkerAPI api;
    private final String id;
    private final String label;
    final Map<String, Marker> markers = new ConcurrentHashMap<>();

    MarkerSet(MarkerAPI api, String id, String label) {
        this.api = api;
        this.id = id;
        this.label = label;
    }

    /** Null when a marker with that id exists already. */
    public Marker createMarker(String id, String label, boolean markup, String world, double x, double y, double z,
                               MarkerIcon icon, boolean persistent) {
        Marker marker = new Marker(this, id, label, world, x, y, z, icon);
        return markers.putIfAbsent(id, marker) == null ? marker : null;
    }

    public Marker findMarker(String id) {
        return markers.get(id);
    }

    public void deleteMarkerSet() {
        api.sets.remove(id, this);
    }
}
