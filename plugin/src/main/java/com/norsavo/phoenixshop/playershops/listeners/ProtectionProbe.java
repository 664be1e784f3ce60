package com.norsavo.phoenixshop.playershops.listeners;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * A synthetic right-click on a block, fired so that protection listeners can deny it.
 *
 * <p>Used to ask whether a player may open a block without actually opening it. Access is
 * refused only if a listener denies the use of the clicked block.</p>
 */
public final class ProtectionProbe extends PlayerInteractEvent {

    private ProtectionProbe(Player player, Block block) {
        // No held item is passed; the clicked face is fixed to UP as the face does not affect the
        // answer.
        super(player, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND);
        // Only the block use matters; the held item must never be used
        setUseItemInHand(Result.DENY);
    }

    /** Whether the protections would let {@code player} open {@code block}, answered without them doing anything. */
    public static boolean mayOpen(Player player, Block block) {
        ProtectionProbe probe = new ProtectionProbe(player, block);
        // Called synchronously, so every listener has decided before the result is read.
        Bukkit.getPluginManager().callEvent(probe);
        // Any listener setting the block use to DENY refuses access; an untouched or allowed
        // result grants it.
        return probe.useInteractedBlock() != Result.DENY;
    }
}
