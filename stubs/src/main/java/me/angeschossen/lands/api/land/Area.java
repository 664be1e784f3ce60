// Stand-in for a Lands area (me.angeschossen.lands.api.land.Area).
package me.angeschossen.lands.api.land;

import java.util.UUID;

import me.angeschossen.lands.api.flags.type.RoleFlag;

import stubs.plugins.Plots;

public class Area {
    private final Plots.Plot plot;

    public Area(Plots.Plot plot) {
        this.plot = plot;
    }

    /** Every role flag is held by the land's owner and members (trusted players), and by no one else. */
    public boolean hasRoleFlag(UUID player, RoleFlag flag) {
        return plot.allows(player);
    }
}
