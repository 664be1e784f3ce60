// Stand-in for a dynmap point marker (org.dynmap.markers.Marker).
package org.dynmap.markers;

public class Marker {
    private final MarkerSet set;
    private final String id;
    private final String label;
    private final String world;
    private final double x, y, z;
    private final MarkerIcon icon;
    private String description;

    Marker(MarkerSet set, String id, String label, String world, double x, double y, double z, MarkerIcon icon) {
        this.set = set;
        this.id = id;
        this.label = label;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.icon = icon;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void deleteMarker() {
        set.markers.remove(id, this);
    }
}
