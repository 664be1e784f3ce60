// Stand-in for Towny's API (com.palmergames.bukkit.towny.TownyAPI).
package com.palmergames.bukkit.towny;

import org.bukkit.Location;

import stubs.plugins.Plots;

public class TownyAPI {
    static TownyAPI instance;

    private final Plots plots;

    TownyAPI(Plots plots) {
        this.plots = plots;
    }

    public static TownyAPI getInstance() {
        return instance;
    }

    public boolean isWilderness(Location location) {
        return plots.at(location) == null;
    }

    /** The plot at the location, or null in the wilderness (for the stand-in's permission cache). */
    public Plots.Plot plotAt(Location location) {
        return plots.at(location);
    }
}
