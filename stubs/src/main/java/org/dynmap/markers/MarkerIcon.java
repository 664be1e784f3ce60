// Stand-in for a dynmap marker icon (org.dynmap.markers.MarkerIcon).
package org.dynmap.markers;

public class MarkerIcon {
    private final String id;

    MarkerIcon(String id) {
        this.id = id;
    }
}
