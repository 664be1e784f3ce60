// Stand-in for dynmap's API (org.dynmap.DynmapCommonAPI), implemented by the dynmap plug-in.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

public interface DynmapCommonAPI {
    MarkerAPI getMarkerAPI();
}
