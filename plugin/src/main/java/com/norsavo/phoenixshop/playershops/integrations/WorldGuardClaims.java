/*
 * Answers build rights from WorldGuard through the plugin's own integration, which is fetched once
 * when the object is made.
 */
package com.norsavo.phoenixshop.playershops.integrations;

import com.norsavo.phoenixshop.lib.common.worldguard.interfaces.WorldGuardAPI;
import com.norsavo.phoenixshop.rules.WorldGuardRegions;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Through the plugin's own WorldGuard integration.
 */
final class WorldGuardClaims implements ClaimProvider {

    private final WorldGuardAPI worldGuard = WorldGuardRegions.api();

    @Override
    public String name() {
        return "WorldGuard";
    }

    @Override
    public Boolean canBuild(Player player, Block block) {
        Location at = block.getLocation();
        // Unclaimed places get no opinion; only claimed ones are asked whether the player may
        // build.
        if (!worldGuard.isClaimed(at)) {
            return null;
        }
        return worldGuard.canBuild(player, at);
    }

}
