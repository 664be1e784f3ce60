package com.norsavo.phoenixshop.playershops.integrations;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Build rights from the GriefPrevention claim at the block.
 */
final class GriefPreventionClaims implements ClaimProvider {

    @Override
    public String name() {
        return "GriefPrevention";
    }

    @Override
    public Boolean canBuild(Player player, Block block) {
        // Outside every claim GriefPrevention has no say, so other providers decide.
        Claim claim = GriefPrevention.instance.dataStore.getClaimAt(block.getLocation(), false, null);
        if (claim == null) {
            return null;
        }
        // The claim gives a reason when it refuses, and none when the player may build.
        return claim.allowBuild(player, block.getType()) == null;
    }

}
