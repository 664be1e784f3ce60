// Stand-in for GriefPrevention's claim store (me.ryanhamshire.GriefPrevention.DataStore).
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;

import stubs.plugins.Plots;

public class DataStore {
    private final Plots claims;

    DataStore(Plots claims) {
        this.claims = claims;
    }

    /** The claim at the location, or null; claims span every height here, and no cache is kept. */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        Plots.Plot claim = claims.at(location);
        return claim == null ? null : new Claim(claim);
    }
}
