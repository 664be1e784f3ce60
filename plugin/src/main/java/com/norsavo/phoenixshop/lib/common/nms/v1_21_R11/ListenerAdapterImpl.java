/*
 * Bridges Bukkit events to the library's own event types. Each handler builds the matching custom
 * event from the incoming one, copies its current cancel or use state in, fires it through the
 * plugin manager, then writes that state back onto the original. Listeners of the custom type can
 * therefore change the outcome of the Bukkit event. The copy-in, call, copy-back order is what
 * makes the round trip work. No state is shared between handlers, and none of them run until the
 * class is registered as a Bukkit listener.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11;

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
        // The handler does not ignore cancelled events, so it also runs for breaks that are
        // already cancelled. Copying the current flags in lets custom listeners see what earlier
        // listeners decided.
        cpEvent.setCancelled(event.isCancelled());
        cpEvent.setDropItems(event.isDropItems());

        // callEvent runs every registered listener synchronously before it returns, so the flags
        // read back below are final.
        Bukkit.getPluginManager().callEvent(cpEvent);

        // A custom listener may cancel, un-cancel or suppress drops, and these two writes apply
        // its choice to the real break.
        event.setCancelled(cpEvent.isCancelled());
        event.setDropItems(cpEvent.isDropItems());
    }

    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        LegacyPlayerInteractAtEntityEvent legacyEvent = new LegacyPlayerInteractAtEntityEvent(event.getPlayer(), event.getRightClicked(), event.getClickedPosition(),
                event.getHand());
        legacyEvent.setCancelled(event.isCancelled());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        event.setCancelled(legacyEvent.isCancelled());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The use results go in through the constructor and again through the setters, so the
        // custom event starts from the same results.
        LegacyPlayerInteractEvent legacyEvent = new LegacyPlayerInteractEvent(event.getPlayer(), event.getItem(), event.getAction(), event.getClickedBlock(),
                event.getBlockFace(), event.useInteractedBlock(), event.useItemInHand(), event.getHand());
        legacyEvent.setUseInteractedBlock(event.useInteractedBlock());
        legacyEvent.setUseItemInHand(event.useItemInHand());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        // In Bukkit, this event's cancelled state is read from these results (cancelling denies
        // both), so copying them back also carries cancellation.
        event.setUseInteractedBlock(legacyEvent.getUseInteractedBlock());
        event.setUseItemInHand(legacyEvent.getUseItemInHand());
    }

    @EventHandler
    public void onPlayerSwapHandItems(EntityResurrectEvent event) {
        // Handles EntityResurrectEvent under the swap-hands method name; it is told apart from the
        // overload below by its parameter type. Cancelling stops the resurrection.
        LegacyEntityResurrectEvent legacyEvent = new LegacyEntityResurrectEvent(event.getEntity());
        legacyEvent.setCancelled(event.isCancelled());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        event.setCancelled(legacyEvent.isCancelled());
    }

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

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        LegacyBlockExplodeEvent legacyEvent = new LegacyBlockExplodeEvent(event.getBlock(), event.blockList(), event.getYield());
        legacyEvent.setCancelled(event.isCancelled());

        Bukkit.getPluginManager().callEvent(legacyEvent);

        // Only the yield and the cancel flag are written back; nothing here sets a block list back
        // onto the Bukkit event.
        event.setYield(legacyEvent.getYield());
        event.setCancelled(legacyEvent.isCancelled());
    }
}
