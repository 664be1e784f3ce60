package com.norsavo.phoenixshop.playershops.integrations;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.TownyPermission;
import com.palmergames.bukkit.towny.utils.PlayerCacheUtil;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Build rights from the Towny plot at the block.
 */
final class TownyClaims implements ClaimProvider {

    @Override
    public String name() {
        return "Towny";
    }

    @Override
    public Boolean canBuild(Player player, Block block) {
        // Wilderness is nobody's answer to give; only the plot answers.
        if (TownyAPI.getInstance().isWilderness(block.getLocation())) {
            return null;
        }

        // Towny's own permission cache.
        return PlayerCacheUtil.getCachePermission(player,
                block.getLocation(), block.getType(), TownyPermission.ActionType.BUILD);
    }

}
