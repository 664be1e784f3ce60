package com.norsavo.phoenixshop.lib.common.nms.interfaces.events;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Interaction of a player with a block or the air, for servers whose API lacks parts of it. Use of
 * the clicked block and of the item in hand are each allowed, denied or left to the server;
 * cancelling denies both.
 */
@Getter
public class LegacyPlayerInteractEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final ItemStack item;
    private final Action action;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    @Setter
    private Event.Result useInteractedBlock;
    @Setter
    private Event.Result useItemInHand;

    public LegacyPlayerInteractEvent(Player who, ItemStack item, Action action, Block clickedBlock, BlockFace blockFace,
                                     Event.Result useInteractedBlock, Event.Result useItemInHand, EquipmentSlot hand) {
        super(who);
        this.item = item;
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.blockFace = blockFace;
        this.useInteractedBlock = useInteractedBlock;
        this.useItemInHand = useItemInHand;
        this.hand = hand;
    }

    /**
     * Cancelled while the use of the clicked block is denied.
     */
    @Override
    public boolean isCancelled() {
        return useInteractedBlock == Event.Result.DENY;
    }

    /**
     * Cancelling denies both uses; uncancelling gives each denied use back to the server's
     * default.
     */
    @Override
    public void setCancelled(boolean cancel) {
        useInteractedBlock = cancel ? Event.Result.DENY : useInteractedBlock == Event.Result.DENY ? Event.Result.DEFAULT : useInteractedBlock;
        useItemInHand = cancel ? Event.Result.DENY : useItemInHand == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand;
    }

    @NotNull
    public HandlerList getHandlers() {
        return handlers;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
