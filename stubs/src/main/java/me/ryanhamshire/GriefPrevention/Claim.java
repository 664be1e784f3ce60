// Stand-in for a GriefPrevention claim (me.ryanhamshire.GriefPrevention.Claim).
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import stubs.plugins.Plots;

public class Claim {
    private final Plots.Plot area;

    Claim(Plots.Plot area) {
        this.area = area;
    }

    /** Null when the player may build here, else the reason they may not. */
    public String allowBuild(Player player, Material material) {
        return area.allows(player.getUniqueId()) ? null : "You don't have permission to build here.";
    }
}
