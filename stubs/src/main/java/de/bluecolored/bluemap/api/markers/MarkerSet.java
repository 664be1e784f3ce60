// Stand-in for a BlueMap marker set (de.bluecolored.bluemap.api.markers.MarkerSet).
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    private final String label;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    public MarkerSet(String label) {
        this.label = label;
    }

    /** Replaces a marker with the same id. */
    public void put(String id, Marker marker) {
        markers.put(id, marker);
    }

    public Marker remove(String id) {
        return markers.remove(id);
    }
}
