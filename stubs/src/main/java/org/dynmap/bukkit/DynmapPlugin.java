// Stand-in for the dynmap plug-in (org.dynmap.bukkit.DynmapPlugin): keeps its marker sets in memory.
package org.dynmap.bukkit;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapCommonAPI;
import org.dynmap.markers.MarkerAPI;

public class DynmapPlugin extends JavaPlugin implements DynmapCommonAPI {
    private final MarkerAPI markers = new MarkerAPI();

    @Override
    public MarkerAPI getMarkerAPI() {
        return markers;
    }
}
