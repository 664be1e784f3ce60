// Stand-in for Towny's permission cache (com.palmergames.bukkit.towny.utils.PlayerCacheUtil).
package com.palmergames.bukkit.towny.utils;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.TownyPermission;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import stubs.plugins.Plots;

public final class PlayerCacheUtil {
    private PlayerCacheUtil() {
    }

    /** In a town plot only its owner and members may act; the wilderness is open to everyone. */
    public static boolean getCachePermission(Player player, Location location, Material material, TownyPermission.ActionType action) {
        Plots.Plot plot = TownyAPI.getInstance().plotAt(location);
        return plot == null || plot.allows(player.getUniqueId());
    }
}
