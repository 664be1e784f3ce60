/*
 * Bridges Bukkit events to the plugin's own event classes. Each handler copies the Bukkit event's
 * data and state into a matching plugin event and fires it through the plugin manager. It then
 * copies the mutable state back, so listeners of the plugin event can change the outcome of the
 * real event. The handlers share no state, so they are independent of one another and of call
 * order.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10;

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

    @EventHandler
    public void onBlockBreakEvent(BlockBreakEvent event) {
        // The copy starts with the real event's cancelled and drop-items values, so listeners see
        // the outcome as it stands so far rather than fresh defaults.
        BlockBreakEventCP cpEvent = new BlockBreakEventCP(event.getBlock(), event.getPlayer());
        cpEvent.setCancelled(event.isCancelled());
        cpEvent.setDropItems(event.isDropItems());
        // callEvent runs every listener before it returns, so the reads that follow see their
        // final decisions.
        Bukkit.getPluginManager().callEvent(cpEvent);
        // Both values are written back. A listener that clears drop-items without cancelling still
        // stops the drops on the real break.
        event.setCancelled(cpEvent.isCancelled());
        event.setDropItems(cpEvent.isDropItems());
    }

    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        // Only the cancelled flag travels both ways here; player, entity, clicked position and
        // hand are read-only copies.
        LegacyPlayerInteractAtEntityEvent legacyEvent = new LegacyPlayerInteractAtEntityEvent(event.getPlayer(), event.getRightClicked(), event.getClickedPosition(), event.getHand());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The two Result values are passed to the constructor and then set again. Whatever that
        // constructor does with them, the copy holds the real event's current values before it is
        // fired.
        LegacyPlayerInteractEvent legacyEvent = new LegacyPlayerInteractEvent(event.getPlayer(), event.getItem(), event.getAction(), event.getClickedBlock(), event.getBlockFace(), event.useInteractedBlock(), event.useItemInHand(), event.getHand());
        legacyEvent.setUseInteractedBlock(event.useInteractedBlock());
        legacyEvent.setUseItemInHand(event.useItemInHand());
        // No separate cancelled flag is copied for this event; the two Result values are the state
        // carried in and back.
        Bukkit.getPluginManager().callEvent(legacyEvent);
        // The plugin event's clicked-block result is read through getUseClickedBlock and applied
        // as the real event's interacted-block result.
        event.setUseInteractedBlock(legacyEvent.getUseClickedBlock());
        event.setUseItemInHand(legacyEvent.getUseItemInHand());
    }

    @EventHandler
    public void onPlayerSwapHandItems(EntityResurrectEvent event) {
        // Despite the method name, this handler takes EntityResurrectEvent. Java tells it apart
        // from the next method by parameter type. The initial cancelled state is copied in so
        // listeners start from the same outcome.
        LegacyEntityResurrectEvent legacyEvent = new LegacyEntityResurrectEvent(event.getEntity());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        // Main-hand and off-hand items are passed in for reading only; just the cancelled flag is
        // written back.
        LegacyPlayerSwapHandItemsEvent legacyEvent = new LegacyPlayerSwapHandItemsEvent(event.getPlayer(), event.getMainHandItem(), event.getOffHandItem());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        // The target gliding state is passed along, but only cancellation can change the real
        // event.
        LegacyEntityToggleGlideEvent legacyEvent = new LegacyEntityToggleGlideEvent(event.getEntity(), event.isGliding());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // The exploding block, its block list and its yield go into the plugin event.
        LegacyBlockExplodeEvent legacyEvent = new LegacyBlockExplodeEvent(event.getBlock(), event.blockList(), event.getYield());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        // Yield is written back as well as cancellation, so a listener can change how many drops
        // the explosion produces without cancelling it.
        event.setYield(legacyEvent.getYield());
        event.setCancelled(legacyEvent.isCancelled());
    }
}
