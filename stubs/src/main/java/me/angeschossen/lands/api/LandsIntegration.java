// Stand-in for the Lands API entry point (me.angeschossen.lands.api.LandsIntegration).
package me.angeschossen.lands.api;

import me.angeschossen.lands.Lands;
import me.angeschossen.lands.api.land.Area;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

import stubs.plugins.Plots;

public class LandsIntegration {
    private final Lands lands;

    private LandsIntegration(Lands lands) {
        this.lands = lands;
    }

    /** The integration for a plug-in that uses Lands; Lands must be enabled. */
    public static LandsIntegration of(Plugin plugin) {
        return new LandsIntegration((Lands) plugin.getServer().getPluginManager().getPlugin("Lands"));
    }

    /** The area at the location, or null outside every land. */
    public Area getArea(Location location) {
        Plots.Plot plot = lands.getAreas().at(location);
        return plot == null ? null : new Area(plot);
    }
}
