package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.ListenerAdapter;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.BlockBreakEventCP;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.LegacyBlockExplodeEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.LegacyEntityResurrectEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.LegacyEntityToggleGlideEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.LegacyPlayerInteractAtEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.LegacyPlayerInteractEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.LegacyPlayerSwapHandItemsEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

public class ListenerAdapterImpl implements ListenerAdapter {

    /**
     * Round-trips both cancellation and drop-items. If a custom listener sets dropItems to false,
     * the real break still happens but drops nothing.
     */
    @EventHandler
    public void onBlockBreakEvent(BlockBreakEvent event) {
        BlockBreakEventCP rawEvent = new BlockBreakEventCP(
                event.getBlock(),
                event.getPlayer()
        );
        rawEvent.setCancelled(event.isCancelled());
        rawEvent.setDropItems(event.isDropItems());

        // callEvent returns only after every custom listener has run, so the reads below pick up
        // their final values.
        Bukkit.getPluginManager().callEvent(rawEvent);
        event.setCancelled(rawEvent.isCancelled());
        event.setDropItems(rawEvent.isDropItems());
    }

    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        LegacyPlayerInteractAtEntityEvent legacyEvent = new LegacyPlayerInteractAtEntityEvent(event.getPlayer(), event.getRightClicked(), event.getClickedPosition(), event.getHand());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    /**
     * This event's outcome is carried by its two use-result values rather than a cancel flag, so
     * those are the values copied in and back. The item, action, block, face and hand are passed
     * in only.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        LegacyPlayerInteractEvent legacyEvent = new LegacyPlayerInteractEvent(event.getPlayer(), event.getItem(), event.getAction(), event.getClickedBlock(), event.getBlockFace(), event.useInteractedBlock(), event.useItemInHand(), event.getHand());
        legacyEvent.setUseInteractedBlock(event.useInteractedBlock());
        legacyEvent.setUseItemInHand(event.useItemInHand());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setUseInteractedBlock(legacyEvent.getUseClickedBlock());
        event.setUseItemInHand(legacyEvent.getUseItemInHand());
    }

    /**
     * Bukkit picks a handler by its parameter type, so this overload runs for entity resurrection
     * and fires the custom resurrection event.
     */
    @EventHandler
    public void onPlayerSwapHandItems(EntityResurrectEvent event) {
        LegacyEntityResurrectEvent legacyEvent = new LegacyEntityResurrectEvent(event.getEntity());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    /**
     * Passes the main and off-hand items in; only cancellation is written back to the swap.
     */
    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        LegacyPlayerSwapHandItemsEvent legacyEvent = new LegacyPlayerSwapHandItemsEvent(event.getPlayer(), event.getMainHandItem(), event.getOffHandItem());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        LegacyEntityToggleGlideEvent legacyEvent = new LegacyEntityToggleGlideEvent(event.getEntity(), event.isGliding());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    /**
     * Besides cancellation, the yield is copied back, so a custom listener can change the yield of
     * the exploding blocks. The block list is handed over exactly as blockList() returns it.
     */
    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        LegacyBlockExplodeEvent legacyEvent = new LegacyBlockExplodeEvent(event.getBlock(), event.blockList(), event.getYield());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setYield(legacyEvent.getYield());
        event.setCancelled(legacyEvent.isCancelled());
    }

}
