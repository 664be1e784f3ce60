/*
 * Bridges Bukkit events to the plugin's own event types. Each handler builds a matching custom
 * event from the Bukkit event, copies in its mutable state, and fires it through the plugin
 * manager. Once every listener of the custom event has run, the handler copies the possibly
 * changed state back onto the Bukkit event. Listeners of the custom events can therefore cancel or
 * adjust the real event without depending on the Bukkit type.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4;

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
     * No ignoreCancelled is set, so this runs even for an already cancelled break, which is why
     * the current cancelled state is copied in rather than assumed false.
     */
    @EventHandler
    public void onBlockBreakEvent(BlockBreakEvent event) {
        BlockBreakEventCP cpEvent = new BlockBreakEventCP(event.getBlock(), event.getPlayer());
        cpEvent.setCancelled(event.isCancelled());
        cpEvent.setDropItems(event.isDropItems());
        Bukkit.getPluginManager().callEvent(cpEvent);

        // Writing back after callEvent lets any listener of the copy decide both cancellation and
        // drops; a listener that uncancels the copy also uncancels the real event.
        event.setCancelled(cpEvent.isCancelled());
        event.setDropItems(cpEvent.isDropItems());
    }

    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        LegacyPlayerInteractAtEntityEvent legacyEvent = new LegacyPlayerInteractAtEntityEvent(event.getPlayer(), event.getRightClicked(), event.getClickedPosition(), event.getHand());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);

        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The two use flags go into the constructor and are then set again through the setters, so
        // the copy starts from the Bukkit event's current decisions.
        LegacyPlayerInteractEvent legacyEvent = new LegacyPlayerInteractEvent(event.getPlayer(), event.getItem(), event.getAction(),
                event.getClickedBlock(), event.getBlockFace(), event.useInteractedBlock(), event.useItemInHand(), event.getHand());
        legacyEvent.setUseInteractedBlock(event.useInteractedBlock());
        legacyEvent.setUseItemInHand(event.useItemInHand());
        Bukkit.getPluginManager().callEvent(legacyEvent);

        // Only the two use decisions are written back; the copy's getter for the block flag is
        // getUseClickedBlock, not getUseInteractedBlock.
        event.setUseInteractedBlock(legacyEvent.getUseClickedBlock());
        event.setUseItemInHand(legacyEvent.getUseItemInHand());
    }

    /**
     * Bukkit picks the event a handler receives from its parameter type, so this overload of the
     * swap-hands method name receives resurrection events, not hand swaps.
     */
    @EventHandler
    public void onPlayerSwapHandItems(EntityResurrectEvent event) {
        LegacyEntityResurrectEvent legacyEvent = new LegacyEntityResurrectEvent(event.getEntity());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);

        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        LegacyPlayerSwapHandItemsEvent legacyEvent = new LegacyPlayerSwapHandItemsEvent(event.getPlayer(),
                event.getMainHandItem(), event.getOffHandItem());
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

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // The explosion's live block list is handed to the copy; whether listeners that edit it
        // change the real explosion depends on how the copy stores it.
        LegacyBlockExplodeEvent legacyEvent = new LegacyBlockExplodeEvent(event.getBlock(), event.blockList(), event.getYield());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);

        // Yield and cancellation are the only values copied back, so a changed yield applies even
        // when the explosion goes ahead uncancelled.
        event.setYield(legacyEvent.getYield());
        event.setCancelled(legacyEvent.isCancelled());
    }

}
