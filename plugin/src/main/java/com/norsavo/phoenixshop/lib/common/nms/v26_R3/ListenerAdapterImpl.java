/*
 * Each handler builds the matching library event from the Bukkit event's current state and fires
 * it through the plugin manager. Only the fields the handler copies back reach the Bukkit event
 * afterwards, and the legacy listeners run inside the Bukkit dispatch. The handlers share no
 * state, so their calls can come in any order. For example, a legacy block-break listener that
 * turns off drops leaves the Bukkit event with drops off once the call returns.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3;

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

// Re-fires Bukkit events as the library's compatibility events and copies their outcome back.
public class ListenerAdapterImpl implements ListenerAdapter {

    /**
     * No ignoreCancelled is set, so this also runs for events that are already cancelled; that is
     * why the cancelled state is copied in before the call.
     */
    @EventHandler
    public void onBlockBreakEvent(BlockBreakEvent event) {
        BlockBreakEventCP cpEvent = new BlockBreakEventCP(event.getBlock(), event.getPlayer());
        cpEvent.setCancelled(event.isCancelled());
        cpEvent.setDropItems(event.isDropItems());
        // callEvent runs the library listeners synchronously, so reading the results on the next
        // lines sees their changes.
        Bukkit.getPluginManager().callEvent(cpEvent);
        event.setCancelled(cpEvent.isCancelled());
        event.setDropItems(cpEvent.isDropItems());
    }

    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        LegacyPlayerInteractAtEntityEvent legacyEvent = new LegacyPlayerInteractAtEntityEvent(
                event.getPlayer(), event.getRightClicked(), event.getClickedPosition(),
                event.getHand());
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Both interaction results go to the constructor and are then set again before firing.
        LegacyPlayerInteractEvent legacyEvent = new LegacyPlayerInteractEvent(
                event.getPlayer(),
                event.getItem(),
                event.getAction(),
                event.getClickedBlock(),
                event.getBlockFace(),
                event.useInteractedBlock(),
                event.useItemInHand(),
                event.getHand()
        );
        legacyEvent.setUseInteractedBlock(event.useInteractedBlock());
        legacyEvent.setUseItemInHand(event.useItemInHand());
        // No separate cancelled flag is passed here, so a cancel by a legacy listener comes back
        // only through the two Result values written below.
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setUseInteractedBlock(legacyEvent.getUseClickedBlock());
        event.setUseItemInHand(legacyEvent.getUseItemInHand());
    }

    /**
     * Handles entity resurrection events despite the method name; Bukkit picks the handler by its
     * parameter type, so both overloads register separately.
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
        // The item fields are passed in but never read back, so only cancellation flows back to
        // the swap.
        LegacyPlayerSwapHandItemsEvent legacyEvent = new LegacyPlayerSwapHandItemsEvent(
                event.getPlayer(),
                event.getMainHandItem(),
                event.getOffHandItem()
        );
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        LegacyEntityToggleGlideEvent legacyEvent = new LegacyEntityToggleGlideEvent(
                event.getEntity(),
                event.isGliding()
        );
        // Only the cancelled state goes both ways; the gliding value is passed in but never read
        // back.
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // The block list is handed over as returned by blockList(), and nothing assigns it back
        // after the call.
        LegacyBlockExplodeEvent legacyEvent = new LegacyBlockExplodeEvent(
                event.getBlock(),
                event.blockList(),
                event.getYield()
        );
        legacyEvent.setCancelled(event.isCancelled());
        Bukkit.getPluginManager().callEvent(legacyEvent);
        // The yield is written back before the cancel state, so a changed yield stays on the event
        // even when a listener cancels it.
        event.setYield(legacyEvent.getYield());
        event.setCancelled(legacyEvent.isCancelled());
    }
}
