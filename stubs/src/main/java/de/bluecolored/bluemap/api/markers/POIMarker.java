// Stand-in for a BlueMap point-of-interest marker (de.bluecolored.bluemap.api.markers.POIMarker).
package de.bluecolored.bluemap.api.markers;

public class POIMarker extends Marker {
    private final String detail;

    private POIMarker(Builder builder) {
        super(builder.label, builder.x, builder.y, builder.z);
        this.detail = builder.detail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String label = "";
        private String detail;
        private double x, y, z;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder position(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /** HTML shown when the marker is clicked. */
        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public POIMarker build() {
            return new POIMarker(this);
        }
    }
}
