/*
 * Answers build rights from the Lands area at a block, using an integration made once with the
 * owner plugin.
 */
package com.norsavo.phoenixshop.playershops.integrations;

import me.angeschossen.lands.api.LandsIntegration;
import me.angeschossen.lands.api.flags.type.Flags;
import me.angeschossen.lands.api.land.Area;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Build rights from the Lands area at the block.
 */
final class LandsClaims implements ClaimProvider {

    private final LandsIntegration integration;

    LandsClaims(Plugin owner) {
        this.integration = LandsIntegration.of(owner);
    }

    @Override
    public String name() {
        return "Lands";
    }

    @Override
    public Boolean canBuild(Player player, Block block) {
        Area area = integration.getArea(block.getLocation());
        // Outside every Lands area there is no opinion.
        if (area == null) {
            return null;
        }
        // The block-placing flag of the player's role in that area decides.
        return area.hasRoleFlag(player.getUniqueId(), Flags.BLOCK_PLACE);
    }

}
