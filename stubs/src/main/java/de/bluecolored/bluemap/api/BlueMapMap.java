// Stand-in for a BlueMap map (de.bluecolored.bluemap.api.BlueMapMap): its marker sets by id.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlueMapMap {
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}
