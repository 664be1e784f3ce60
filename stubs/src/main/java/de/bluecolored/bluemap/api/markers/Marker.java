// Stand-in for a BlueMap marker (de.bluecolored.bluemap.api.markers.Marker): a label at a position.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    private final String label;
    private final double x, y, z;

    protected Marker(String label, double x, double y, double z) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
