/*
 * Routes Bukkit inventory events for chest inventories held by a ContainerView to that view's
 * container, and tracks which view each player has open and which containers belong to which
 * plugin. enable registers one listener. Opening a view records it in CURRENT_VIEWS and
 * REGISTERED_FRAMES, and closing it removes those entries and calls the container's onClose.
 * Clicks pass through a per-player throttle, then the container's onClick, then the cancellation
 * flags and the slot consumers, in that order. Both disable methods close the tracked players'
 * inventories and drop the shared static state.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.AbstractContainer;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public class UiComponents {
    /**
     * Clicks in container slots that come less than this many milliseconds after the player's last
     * accepted one are cancelled. For example, with an accepted click at t=1000, a click at 1030
     * is cancelled (30 < 50) and one at 1060 is accepted.
     */
    private static final long INTERNAL_CLICK_DELAY_MS = 50;

    /**
     * Only CHEST inventories whose holder is a ContainerView count as views, and a null inventory
     * returns false.
     */
    private static boolean isContainerViewInventory(Inventory inventory) {
        return inventory != null
                && inventory.getType() == InventoryType.CHEST
                && inventory.getHolder() instanceof ContainerView;
    }

    /**
     * Maps each player's UUID to the view they have open. It is filled on open, and close or
     * disable removes the entry.
     */
    private static Map<UUID, ContainerView> CURRENT_VIEWS = Maps.newHashMap();
    /**
     * Keyed by the plugin returned from holder.getPlugin().getOriginal(), not by the plugin that
     * called enable. Each open appends a pair, so a container open for two players is listed
     * twice, and each close removes one pair.
     */
    private static Multimap<JavaPlugin, AbstractContainer> REGISTERED_FRAMES = ArrayListMultimap.create(); // owning plugin -> containers
    /**
     * Time of each player's last accepted click in a container slot. Cancelled clicks never update
     * it.
     */
    private static Map<UUID, Long> LAST_INTERNAL_CLICK = Maps.newHashMap();

    /**
     * Unwraps the server plugin and registers under the underlying JavaPlugin.
     */
    public static void enable(ServerPlugin plugin) {
        enable(plugin.getOriginal());
    }

    /**
     * Each call registers a new listener, so calling it twice would run every handler twice per
     * event.
     */
    public static void enable(JavaPlugin plugin) {
        Bukkit.getPluginManager().registerEvents(new Listener() {

            @EventHandler(priority = EventPriority.LOW)
            protected void onClick(InventoryClickEvent event) {
                Player player = (Player) event.getWhoClicked();
                // The top inventory is tested rather than the clicked one, so clicks in the
                // player's own inventory while a view is open still reach the container.
                Inventory inventory = player.getOpenInventory().getTopInventory();
                if (event.getClickedInventory() == null || !isContainerViewInventory(inventory)) return;

                ContainerView holder = (ContainerView) inventory.getHolder();
                // The throttle applies only to raw slots 0 to size-1, which are the container's
                // own slots.
                if (event.getRawSlot() >= 0 && event.getRawSlot() < holder.getContainerType().getSize()) {
                    long now = System.currentTimeMillis();
                    Long last = LAST_INTERNAL_CLICK.get(player.getUniqueId());
                    if (last != null && now - last < INTERNAL_CLICK_DELAY_MS) {
                        event.setCancelled(true);
                        return;
                    }
                    LAST_INTERNAL_CLICK.put(player.getUniqueId(), now);
                }
                // When BedrockClicks.intercept returns true, the container's onClick and the slot
                // consumers are skipped.
                if (BedrockClicks.intercept(player, holder, event)) return;
                // This is remembered so the check after onClick can tell whether onClick itself
                // cancelled the event, as opposed to an earlier listener.
                boolean cancelledBeforeDispatch = event.isCancelled();

                ClickViewContext click = new ClickViewContext(player, holder, event);
                holder.getContainer().onClick(click);
                // Only a cancellation made by the container's onClick stops the slot consumer. An
                // event that was already cancelled still continues.
                if (event.isCancelled() && !cancelledBeforeDispatch) return;

                // Only when cancelOnContainerClick is set, this cancels clicks outside the bottom
                // inventory, and clicks anywhere if cancelOnOtherInventoryClick is set. It also
                // cancels shift-moves and double-click collects, because those can pull items out
                // of the container even when started from the bottom inventory.
                if ((!player.getOpenInventory().getBottomInventory().equals(event.getClickedInventory()) || holder.isCancelOnOtherInventoryClick() || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) && holder.isCancelOnContainerClick()) {
                    event.setCancelled(true);
                }

                if (event.getRawSlot() < holder.getContainerType().getSize()) {
                    // A container slot with no consumer keeps whatever cancellation was decided
                    // above.
                    if (holder.getConsumers()[event.getRawSlot()] == null) return;
                    // Prevent take away in top inventory if has consumer
                    event.setCancelled(true);
                }

                Consumer<ClickViewContext> consumer = holder.getConsumers()[event.getRawSlot()];

                // The consumer runs only with an empty (AIR) cursor, so clicking while holding an
                // item does not trigger it.
                if (consumer != null && event.getCursor() != null && event.getCursor().getType() == Material.AIR) {
                    consumer.accept(click);
                }
            }

            @EventHandler(priority = EventPriority.LOW)
            protected void onClick(InventoryDragEvent event) {
                Player player = (Player) event.getWhoClicked();
                Inventory inventory = player.getOpenInventory().getTopInventory();
                if (event.getInventory() == null || !isContainerViewInventory(inventory)) return;

                ContainerView holder = (ContainerView) inventory.getHolder();
                // The first slot that falls in a cancelled region cancels the whole drag. Raw
                // slots below the top inventory's size belong to the container.
                for (int rawSlot : event.getRawSlots()) {
                    if (rawSlot < inventory.getSize() && holder.isCancelOnContainerClick()) {
                        event.setCancelled(true);
                        return;
                    }
                    if (rawSlot >= inventory.getSize() && holder.isCancelOnOtherInventoryClick()) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            @EventHandler(priority = EventPriority.LOW)
            protected void onOpen(InventoryOpenEvent event) {
                Inventory inventory = event.getInventory();
                Player player = (Player) event.getPlayer();
                if (!isContainerViewInventory(inventory)) return;

                ContainerView holder = (ContainerView) inventory.getHolder();

                // This overwrites any earlier entry for the player.
                CURRENT_VIEWS.put(player.getUniqueId(), holder);
                REGISTERED_FRAMES.put(holder.getPlugin().getOriginal(), holder.getContainer());
            }

            @EventHandler(priority = EventPriority.LOW)
            protected void onClose(InventoryCloseEvent event) {
                Inventory inventory = event.getInventory();
                Player player = (Player) event.getPlayer();
                if (!isContainerViewInventory(inventory)) return;

                ContainerView view = (ContainerView) inventory.getHolder();
                view.setClosed(true);
                CURRENT_VIEWS.remove(player.getUniqueId());
                LAST_INTERNAL_CLICK.remove(player.getUniqueId());
                // Removes a single plugin-container pair, matching the single pair added per open.
                REGISTERED_FRAMES.remove(view.getPlugin().getOriginal(), view.getContainer());

                view.getContainer().getViewersContext().remove(player.getUniqueId());
                // The skip flag is one-shot: it suppresses one onClose call and is reset, so the
                // next close calls onClose again.
                if (view.getContainer().isSkipNextOnCloseEvent()) view.getContainer().setSkipNextOnCloseEvent(false);
                else view.getContainer().onClose(new CloseViewContext(player, view, event));
            }

            @EventHandler
            /*
             * Handler called when a plugin is disabling, it's used to close the views of the containers
             * registered by that plugin.
             */
            protected void onPluginDisable(PluginDisableEvent event) {
                // Plugins that are not JavaPlugin instances are ignored.
                if (!(event.getPlugin() instanceof JavaPlugin)) return;
                JavaPlugin plugin = (JavaPlugin) event.getPlugin();

                disable(plugin);
            }
        }, plugin);
    }

    /**
     * Iterates over a copy of the keys because closing an inventory can re-enter the close
     * handler, which removes entries from CURRENT_VIEWS. Offline players are skipped, but their
     * entries are still cleared at the end.
     */
    public static void disable() {
        for (UUID uuid : new ArrayList<>(CURRENT_VIEWS.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) player.closeInventory();
        }
        CURRENT_VIEWS.clear();
        REGISTERED_FRAMES.clear();
        LAST_INTERNAL_CLICK.clear();
    }

    /**
     * removeAll detaches every container registered under the plugin. Each container's viewers
     * then get their inventory closed and their tracking entries dropped.
     */
    public static void disable(JavaPlugin plugin) {
        for (AbstractContainer frame : REGISTERED_FRAMES.removeAll(plugin)) {
            for (UUID uuid : frame.getViewersContext().keySet()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) player.closeInventory();
                CURRENT_VIEWS.remove(uuid);
                LAST_INTERNAL_CLICK.remove(uuid);
            }
            frame.getViewersContext().clear();
        }
    }

    /**
     * Returns null when the player has no tracked view.
     */
    public static ContainerView getPlayerView(Player player) {
        return CURRENT_VIEWS.get(player.getUniqueId());
    }

    public static ContainerView getPlayerView(UUID uniqueId) {
        return CURRENT_VIEWS.get(uniqueId);
    }

}
