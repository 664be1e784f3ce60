/*
 * Lets a player pick a Location for an editable menu component by acting in the world rather than
 * typing a value. A left click on the component closes the menu, registers a per-viewer listener
 * and opens a chat prompt through TextReader. The listener writes the chosen location with
 * setValue and reopens the container, while any chat reply cancels the session instead.
 * cachedListeners, keyed by viewer UUID, allows one open session per player and is the flag every
 * exit path checks and clears. A right click on the component clears the value, and
 * getRenderDisplay turns the current value into translated lore lines.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.LegacyPlayerInteractEvent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.MutableData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.compat.Sounds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

@Getter
public class EditableLocation extends EditableObject<Location> {

    /**
     * Fixed at construction; decides whether a session captures the player's own standing position
     * or the location of a clicked block.
     */
    private final ActionType actionType;
    /**
     * One entry per viewer with an open session. In shift mode the stored listener is also the
     * identity the expiry task compares against, so an old task cannot end a newer session for the
     * same player.
     */
    private Map<UUID, Listener> cachedListeners = new HashMap<>();

    /**
     * @deprecated Use {@link EditableLocation#EditableLocation(SlotCompound, ComponentData, Location)} instead.
     */
    @Deprecated
    public EditableLocation(ComponentData data, Supplier<Location> object) {
        // The supplier is read once, here; later changes in what it supplies are not picked up.
        this(new SlotCompound(data.getSlot()), data, object.get());
    }

    /**
     * @deprecated Use {@link EditableLocation#EditableLocation(SlotCompound, ComponentData, ActionType, Location)} instead.
     */
    @Deprecated
    public EditableLocation(ComponentData data, ActionType actionType, Supplier<Location> object) {
        this(new SlotCompound(data.getSlot()), data, actionType, object.get());
    }

    public EditableLocation(SlotCompound slot, ComponentData data, Location object) {
        // Defaults to capturing the player's own position on sneak plus left click.
        this(slot, data, ActionType.SHIFT_TO_DEFINE, object);
    }

    public EditableLocation(SlotCompound slot, ComponentData data, ActionType actionType, Location object) {
        // Wraps the initial value in MutableData so every constructor ends in the one that
        // installs the click actions.
        this(slot, data, actionType, new MutableData<>(null, object));
    }

    public EditableLocation(SlotCompound slot, ComponentData data, ActionType actionType, MutableData<Location> mutableData) {
        super(slot, data, null, mutableData);
        this.actionType = actionType;
        // Left click starts an editing session. The inventory is closed first so the player can
        // act in the world; a viewer who already has a session only has the menu closed, and no
        // second session starts.
        setClickAction(ClickAction.SET(ClickAction.ClickType.LEFT, Translatable.key("labels.location")), (context) -> {
            Player viewer = context.getViewer();
            viewer.closeInventory();
            if (cachedListeners.containsKey(viewer.getUniqueId())) return;
            if (actionType == ActionType.SHIFT_TO_DEFINE) {
                Listener listener = new Listener() {
                    // Scheduled when the anonymous listener is constructed, so the countdown
                    // starts as soon as the session opens. After 2400 scheduler ticks it ends the
                    // session only if this same listener is still the viewer's entry; a session
                    // that already finished or was canceled is left alone.
                    private final Task task = context.getContainerView().getPlugin().getScheduler().runSync(() -> {
                        if (cachedListeners.get(viewer.getUniqueId()) != this) return;
                        if (viewer.isOnline()) {
                            // Messages are skipped for a player who has gone offline, but the
                            // cleanup below still runs.
                            viewer.sendMessage("§eLocation editing session expired.");
                            Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§a", 0, 10, 0);
                        }
                        cachedListeners.remove(viewer.getUniqueId());
                        // Ends the pending chat prompt so a later chat message is not taken as a
                        // cancel.
                        TextReader.cancel(viewer.getUniqueId());
                        HandlerList.unregisterAll(this);
                    }, 2400);

                    // With ignoreCancelled, events already canceled by another handler never reach
                    // this method.
                    @EventHandler(ignoreCancelled = true)
                    protected void onPlayerInteract(PlayerInteractEvent event) {
                        Player player = event.getPlayer();
                        if (!viewer.equals(player)) return;
                        // Cancels the block hit so a sneaking left click on a block does not
                        // damage it while it serves as the confirm action; the value itself is
                        // taken in onPlayerLeftClick.
                        if (player.isSneaking() && event.getAction() == Action.LEFT_CLICK_BLOCK) {
                            event.setCancelled(true);
                        }
                    }

                    @EventHandler(ignoreCancelled = true)
                    protected void onPlayerLeftClick(PlayerAnimationEvent event) {
                        Player player = event.getPlayer();
                        if (!viewer.equals(player)) return;
                        // An arm swing counts as the confirming click, so a click into the air
                        // works too. Swings without sneaking are ignored, which lets the player
                        // move and look around first.
                        if (!player.isSneaking()) return;

                        try {
                            // Stores where the player stands, including yaw and pitch. If setValue
                            // throws, none of the later steps run and the session stays open for
                            // another try.
                            setValue(viewer.getLocation());
                            context.getContainerView().getContainer().open(getContainerView());
                            task.cancel();
                            // The listener is unregistered one tick later, not while this handler
                            // is still running inside the event dispatch.
                            getPlugin().getScheduler().runSync(() -> getPlugin().getEventBus().unregisterListener(this), 1);
                            Sounds.play(player, "entity.arrow.hit_player", 1, 1);

                            // Clear the session from the cached listeners
                            cachedListeners.remove(viewer.getUniqueId());
                            TextReader.cancel(viewer.getUniqueId());

                            Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§a", 0, 10, 0);
                            event.setCancelled(true);
                        } catch (Exception e) {
                            // Only exceptions with message text are reported; one with a null or
                            // empty message fails silently and the session stays open.
                            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                                viewer.sendMessage(new String[]{"§cAn error has occurred:", e.getMessage()});
                            }
                        }
                    }
                };

                // Registration, caching and the chat prompt all happen inside this click handler.
                // The cache entry is what the expiry task, the chat callback and the listener
                // itself check.
                getPlugin().getEventBus().registerListener(listener);
                cachedListeners.put(viewer.getUniqueId(), listener);
                // Any chat reply cancels the session and reopens the menu without changing the
                // value. The containsKey check makes it do nothing if the session has already
                // ended another way.
                TextReader.askForInput(viewer, (message) -> {
                    if (!cachedListeners.containsKey(viewer.getUniqueId())) return;
                    cachedListeners.remove(viewer.getUniqueId());
                    HandlerList.unregisterAll(listener);
                    viewer.sendMessage("§eLocation editing session canceled.");
                    Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§a", 0, 10, 0);
                    context.getContainerView().getContainer().open(getContainerView());
                });
                viewer.sendMessage("§aYou have just joined a session to set a location.");
                viewer.sendMessage("§e\"Sneak + Left-Click\" §ato set the location.");
                // Long-lived prompt title; each exit path later sends a blank title in its place.
                Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§aSneak + Left-Click", 0, 2400, 0);
            } else if (actionType == ActionType.CLICK_TO_DEFINE) {
                // Block mode: the first main-hand click on a block sets the value to that block's
                // location and ends the session. No expiry task is created here, so the session
                // lasts until such a click or a chat reply.
                Listener listener = new Listener() {
                    private Location first;
                    private Location second;

                    @EventHandler
                    public void onPlayerInteract(LegacyPlayerInteractEvent event) {
                        if (first != null && second != null) return;
                        // Off-hand copies of the same click and clicks that hit no block are
                        // ignored.
                        if (event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null) return;
                        Player player = event.getPlayer();
                        if (!viewer.equals(player)) return;

                        // Canceled before anything else so the click does not break, place or use
                        // the block, even if setValue then fails.
                        event.setCancelled(true);
                        try {
                            player.sendMessage("§aBlock position registered.");
                            Sounds.play(player, "entity.arrow.hit_player", 1, 1);
                            // A block location has whole-number coordinates, unlike the player
                            // position used in shift mode.
                            setValue(event.getClickedBlock().getLocation());
                            context.getContainerView().getContainer().open(viewer);
                            HandlerList.unregisterAll(this);
                            cachedListeners.remove(viewer.getUniqueId());
                            TextReader.cancel(viewer.getUniqueId());
                            Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§a", 0, 10, 0);
                        } catch (Exception e) {
                            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                                viewer.sendMessage(new String[]{"§cAn error has occurred:", e.getMessage()});
                            }
                        }
                    }
                };

                getPlugin().getEventBus().registerListener(listener);
                cachedListeners.put(viewer.getUniqueId(), listener);
                TextReader.askForInput(viewer, (message) -> {
                    if (!cachedListeners.containsKey(viewer.getUniqueId())) return;
                    cachedListeners.remove(viewer.getUniqueId());
                    HandlerList.unregisterAll(listener);
                    viewer.sendMessage("§eLocation editing session canceled.");
                    Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§a", 0, 10, 0);
                    context.getContainerView().getContainer().open(getContainerView());
                });
                viewer.sendMessage("§aYou have just joined a session to set a location.");
                viewer.sendMessage("§e\"Left/Right-Click\" §aa block to set the location.");
                Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§aLeft/Right-Click", 0, 2400, 0);
            }
        });

        // Right click sets the value to null and refreshes the open view in place; a failure from
        // setValue is reported in chat.
        setClickAction(ClickAction.CLEAR(ClickAction.ClickType.RIGHT, Translatable.key("labels.location")), (context) -> {
            try {
                setValue(null);
                context.getContainerView().updateView();
            } catch (Exception e) {
                context.getViewer().sendMessage(new String[]{"§cAn error has occurred:", e.getMessage()});
            }
        });
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        // A null value means no location has been chosen, so the empty-state key is used with no
        // placeholders.
        if (getValue().get() == null) {
            return Arrays.asList(_t(Translatable.key("layout.displays.location.empty")));
        } else {
            // Pairs of placeholder token and value passed with the key for substitution.
            // Coordinates are raw doubles, so a block at x 10 fills %x% as 10.0. A populated value
            // needs a non-null world here.
            Object[] placeholders = new Object[]{
                    "%world%", getValue().get().getWorld().getName(),
                    "%x%", getValue().get().getX(),
                    "%y%", getValue().get().getY(),
                    "%z%", getValue().get().getZ(),
                    "%yaw%", getValue().get().getYaw(),
                    "%pitch%", getValue().get().getPitch()
            };
            return Arrays.asList(_t(Translatable.key("layout.displays.location.populated", placeholders)));
        }
    }

    /**
     * Selects the session that the left-click action starts: SHIFT_TO_DEFINE takes the player's
     * own position on sneak plus left click, CLICK_TO_DEFINE takes the location of a clicked
     * block.
     */
    public enum ActionType {
        SHIFT_TO_DEFINE,
        CLICK_TO_DEFINE
    }
}
