package com.norsavo.phoenixshop.playershops.integrations;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * A plugin that marks out who may build where.
 */
interface ClaimProvider {

    /**
     * Whether the player may build at that block, the provider's word.
     * {@code null} means the provider has no opinion about this spot at all,
     * which is not the same thing as a refusal.
     */
    Boolean canBuild(Player player, Block block);

    /**
     * Used in log messages when a provider's check throws.
     */
    String name();
}
