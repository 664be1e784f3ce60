/*
 * Bridges Bukkit events to the plugin's own event classes: each handler copies the incoming
 * event's state into a new wrapper, fires it through the plugin manager, then writes the fields
 * its listeners may change back onto the original. No handler sets a priority or ignoreCancelled,
 * so each runs at Bukkit's default NORMAL priority and also receives already-cancelled events.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2;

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
    // The block and player go in through the constructor, and the cancelled and drop-items state
    // is copied separately so wrapper listeners start from what earlier listeners decided.
    BlockBreakEventCP updater = new BlockBreakEventCP(event.getBlock(), event.getPlayer());
    updater.setCancelled(event.isCancelled());
    updater.setDropItems(event.isDropItems());

    // callEvent runs the wrapper's listeners synchronously on this thread, so the values read back
    // below are their final result.
    Bukkit.getPluginManager().callEvent(updater);

    // Writing both fields back lets a wrapper listener cancel the break or suppress its drops;
    // without this step their changes would be lost.
    event.setCancelled(updater.isCancelled());
    event.setDropItems(updater.isDropItems());
  }

  @EventHandler
  public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
    LegacyPlayerInteractAtEntityEvent updater = new LegacyPlayerInteractAtEntityEvent(
      event.getPlayer(),
      event.getRightClicked(),
      event.getClickedPosition(),
      event.getHand()
    );
    updater.setCancelled(event.isCancelled());

    Bukkit.getPluginManager().callEvent(updater);

    event.setCancelled(updater.isCancelled());
  }

  @EventHandler
  public void onPlayerInteract(PlayerInteractEvent event) {
    LegacyPlayerInteractEvent updater = new LegacyPlayerInteractEvent(
      event.getPlayer(),
      event.getItem(),
      event.getAction(),
      event.getClickedBlock(),
      event.getBlockFace(),
      event.useInteractedBlock(),
      event.useItemInHand(),
      event.getHand()
    );
    updater.setUseInteractedBlock(event.useInteractedBlock());
    updater.setUseItemInHand(event.useItemInHand());

    Bukkit.getPluginManager().callEvent(updater);

    // Only the two Result values return to the original; in Bukkit the interact event's cancelled
    // state is derived from useInteractedBlock, so a wrapper listener denies the interaction by
    // setting that to DENY.
    event.setUseInteractedBlock(updater.getUseClickedBlock());
    event.setUseItemInHand(updater.getUseItemInHand());
  }

  /**
   * Handles EntityResurrectEvent; Bukkit selects the event from the parameter type, so sharing its
   * name with the swap-hands handler below is plain overloading.
   */
  @EventHandler
  public void onPlayerSwapHandItems(EntityResurrectEvent event) {
    LegacyEntityResurrectEvent updater = new LegacyEntityResurrectEvent(event.getEntity());
    updater.setCancelled(event.isCancelled());

    Bukkit.getPluginManager().callEvent(updater);

    event.setCancelled(updater.isCancelled());
  }

  @EventHandler
  public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
    LegacyPlayerSwapHandItemsEvent updater = new LegacyPlayerSwapHandItemsEvent(
      event.getPlayer(),
      event.getMainHandItem(),
      event.getOffHandItem()
    );
    updater.setCancelled(event.isCancelled());

    Bukkit.getPluginManager().callEvent(updater);

    event.setCancelled(updater.isCancelled());
  }

  @EventHandler
  public void onEntityToggleGlide(EntityToggleGlideEvent event) {
    // The wrapper also gets the glide state the entity is switching to, so its listeners can tell
    // starting from stopping.
    LegacyEntityToggleGlideEvent updater = new LegacyEntityToggleGlideEvent(event.getEntity(), event.isGliding());
    updater.setCancelled(event.isCancelled());

    Bukkit.getPluginManager().callEvent(updater);

    event.setCancelled(updater.isCancelled());
  }

  @EventHandler
  public void onBlockExplode(BlockExplodeEvent event) {
    LegacyBlockExplodeEvent updater = new LegacyBlockExplodeEvent(event.getBlock(), event.blockList(), event.getYield());
    updater.setCancelled(event.isCancelled());

    Bukkit.getPluginManager().callEvent(updater);

    // Only yield and the cancelled flag are copied back; the block list goes to the wrapper at
    // construction and is not written back here.
    event.setYield(updater.getYield());
    event.setCancelled(updater.isCancelled());
  }
}
