/*
 * Bridges server events to the plugin's own mirror events. Each handler builds a mirror from the
 * incoming Bukkit event, copies its current cancel or use state in, and fires the mirror through
 * the plugin manager. It then copies the mirror's possibly changed state back onto the original.
 * Listeners of the mirror events can therefore veto or alter the real action without subscribing
 * to the server events directly.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2;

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
        BlockBreakEventCP cpEvent = new BlockBreakEventCP(event.getBlock(), event.getPlayer());
        // The cancel and drop flags are copied in before firing, so mirror listeners see what
        // earlier handlers of the original already decided.
        cpEvent.setCancelled(event.isCancelled());
        cpEvent.setDropItems(event.isDropItems());

        // callEvent runs every mirror listener synchronously, so the mirror's state is final once
        // this returns.
        Bukkit.getPluginManager().callEvent(cpEvent);

        // Write-back is what makes mirror listeners effective. For example, a listener that clears
        // dropItems makes the real break drop nothing.
        event.setCancelled(cpEvent.isCancelled());
        event.setDropItems(cpEvent.isDropItems());
    }

    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        LegacyPlayerInteractAtEntityEvent legacyEvent = new LegacyPlayerInteractAtEntityEvent(
                event.getPlayer(),
                event.getRightClicked(),
                event.getClickedPosition(),
                event.getHand());
        // Only the cancel flag travels both ways; the player, entity, position and hand are passed
        // in for reading.
        legacyEvent.setCancelled(event.isCancelled());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        LegacyPlayerInteractEvent legacyEvent = new LegacyPlayerInteractEvent(
                event.getPlayer(),
                event.getItem(),
                event.getAction(),
                event.getClickedBlock(),
                event.getBlockFace(),
                event.useInteractedBlock(),
                event.useItemInHand(),
                event.getHand());
        // The constructor already receives both use flags; setting them again leaves the mirror
        // holding exactly the original's two Result values before it fires.
        legacyEvent.setUseInteractedBlock(event.useInteractedBlock());
        legacyEvent.setUseItemInHand(event.useItemInHand());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        // Both Results are copied back, so a mirror listener that denies the clicked block or the
        // item in hand changes how the original interaction is handled.
        event.setUseInteractedBlock(legacyEvent.getUseClickedBlock());
        event.setUseItemInHand(legacyEvent.getUseItemInHand());
    }

    @EventHandler
    public void onPlayerSwapHandItems(EntityResurrectEvent event) {
        // The resurrect mirror carries only the entity and the cancel flag, and only the cancel
        // flag is copied back.
        LegacyEntityResurrectEvent cpEvent = new LegacyEntityResurrectEvent(event.getEntity());
        cpEvent.setCancelled(event.isCancelled());

        Bukkit.getPluginManager().callEvent(cpEvent);

        event.setCancelled(cpEvent.isCancelled());
    }

    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        // Both hand items go in, but only cancellation comes back; item changes made on the mirror
        // are not applied to the original.
        LegacyPlayerSwapHandItemsEvent legacyEvent = new LegacyPlayerSwapHandItemsEvent(
                event.getPlayer(),
                event.getMainHandItem(),
                event.getOffHandItem());
        legacyEvent.setCancelled(event.isCancelled());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        // The gliding state is passed for reading; cancelling the mirror cancels the real glide
        // toggle.
        LegacyEntityToggleGlideEvent legacyEvent = new LegacyEntityToggleGlideEvent(event.getEntity(), event.isGliding());
        legacyEvent.setCancelled(event.isCancelled());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // The block, its list of affected blocks and the yield go into the mirror.
        LegacyBlockExplodeEvent legacyEvent = new LegacyBlockExplodeEvent(
                event.getBlock(),
                event.blockList(),
                event.getYield());
        legacyEvent.setCancelled(event.isCancelled());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        // Yield and cancel flag are the only values written back.
        event.setYield(legacyEvent.getYield());
        event.setCancelled(legacyEvent.isCancelled());
    }
}
