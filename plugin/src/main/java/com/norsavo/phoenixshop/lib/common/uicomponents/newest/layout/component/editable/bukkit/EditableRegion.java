/*
 * Lets a player define a Region by clicking two blocks in the world from an editable menu
 * component. A left click on the component closes the menu, starts an expiry task, registers a
 * per-viewer listener and opens a chat prompt. In the world a left click picks the first block,
 * which an optional validator may reject, and a right click picks the second and builds the Region
 * through setValue. cachedListeners, keyed by viewer UUID, allows one session per player and is
 * cleared on completion, chat cancel or expiry.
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
import com.norsavo.phoenixshop.lib.common.utils.objects.Region;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.compat.Sounds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

@Getter
public class EditableRegion extends EditableObject<Region> {

    /**
     * One open session per viewer; the expiry task and the chat callback check for its entry
     * before acting.
     */
    private Map<UUID, Listener> cachedListeners = new HashMap<>();
    /**
     * Optional check on the first block; when null, any block is accepted.
     */
    private Function<Block, Boolean> firstPositionValidator;
    /**
     * Message shown when the validator returns false.
     */
    private Translatable firstPositionValidatorError;

    /**
     * @deprecated Use {@link EditableRegion#EditableRegion(SlotCompound, ComponentData, Region)} instead.
     */
    @Deprecated
    public EditableRegion(ComponentData data, Supplier<Region> object) {
        // The supplier is read once, here.
        this(new SlotCompound(data.getSlot()), data, object.get());
    }

    public EditableRegion(SlotCompound slot, ComponentData data, MutableData<Region> mutableData) {
        super(slot, data, null, mutableData);
        setClickActions();
    }

    public EditableRegion(SlotCompound slot, ComponentData data, Region object) {
        super(slot, data, null, object);
        setClickActions();
    }

    /**
     * Replaces any earlier validator instead of chaining, and returns this for fluent setup. The
     * listener reads the field when the left click arrives, so a validator set while a session is
     * open still applies to it.
     */
    public EditableRegion addFirstPositionValidator(Function<Block, Boolean> validator, Translatable error) {
        this.firstPositionValidator = validator;
        this.firstPositionValidatorError = error;
        return this;
    }

    private void setClickActions() {
        // Closes the menu and does nothing more if the viewer already has a session open.
        setClickAction(ClickAction.SET(ClickAction.ClickType.LEFT, Translatable.key("labels.region")), (context) -> {
            Player viewer = context.getViewer();
            viewer.closeInventory();
            if (cachedListeners.containsKey(viewer.getUniqueId())) return;
            // Scheduled before the listener exists, so on expiry it removes whichever listener is
            // cached for the viewer. If the session has already ended, containsKey fails and it
            // does nothing.
            Task task = getPlugin().getScheduler().runSync(() -> {
                if (!cachedListeners.containsKey(viewer.getUniqueId())) return;
                if (viewer.isOnline()) {
                    viewer.sendMessage("§eRegion editing session expired.");
                    Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§a", 0, 10, 0);
                }
                // remove returns the cached listener, which is then unregistered from all handler
                // lists.
                HandlerList.unregisterAll(cachedListeners.remove(viewer.getUniqueId()));
                TextReader.cancel(viewer.getUniqueId());
            }, 2400);
            Listener listener = new Listener() {
                private Block first;
                private Block second;

                @EventHandler
                public void onPlayerInteract(LegacyPlayerInteractEvent event) {
                    // Once both blocks are set, further events are ignored until this listener is
                    // unregistered.
                    if (first != null && second != null) return;
                    // Only main-hand clicks that hit a block count.
                    if (event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null) return;
                    Player player = event.getPlayer();
                    if (!viewer.equals(player)) return;

                    // Every counted click is canceled, including rejected ones, so the blocks are
                    // not broken or used.
                    event.setCancelled(true);

                    if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                        // The first position cannot be changed by another left click within the
                        // same session.
                        if (first != null) {
                            player.sendMessage("§cYou have already registered the first position, set the second one now. (Right-Click)");
                            return;
                        }

                        Block attemptedFirst = event.getClickedBlock();

                        // A rejected block leaves first null, so the next left click is validated
                        // again.
                        if (firstPositionValidator != null && !firstPositionValidator.apply(attemptedFirst)) {
                            // Only the first translated line is used as the error text.
                            String message = _t(firstPositionValidatorError)[0];

                            if (message != null && !message.isEmpty())
                                player.sendMessage(new String[]{"§cAn error has occurred:", message});

                            player.sendMessage("§eLeft-Click a different block to try again.");
                            return;
                        }

                        first = attemptedFirst;

                        player.sendMessage("§aThe first position has been registered.");
                        Sounds.play(player, "entity.arrow.hit_player", 1, 1);
                        // The title now prompts for the second corner.
                        Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§aRight-Click to define the second position", 0, 2400, 0);
                    } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                        // A right click before the first block is refused, so the order is always
                        // left click, then right click.
                        if (first == null) {
                            player.sendMessage("§cYou haven't registered the first position yet. (Left-Click)");
                            return;
                        }

                        Block attemptedSecond = event.getClickedBlock();

                        try {
                            // Region.from or setValue may throw for a pair they reject. second is
                            // recorded only after success, so a failed attempt leaves the session
                            // waiting for another right click.
                            setValue(Region.from(first, attemptedSecond));
                            second = attemptedSecond;

                            player.sendMessage("§aThe second position has been registered.");
                            Sounds.play(player, "entity.arrow.hit_player", 1, 1);

                            context.getContainerView().getContainer().open(getContainerView());
                            // On completion the menu reopens first, then the expiry task, this
                            // listener, the session entry and the chat prompt are all ended.
                            task.cancel();
                            HandlerList.unregisterAll(this);
                            cachedListeners.remove(viewer.getUniqueId());
                            TextReader.cancel(viewer.getUniqueId());
                            Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§a", 0, 10, 0);
                        } catch (Exception e) {
                            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                                viewer.sendMessage(new String[]{"§cAn error has occurred:", e.getMessage()});
                            }

                            viewer.sendMessage("§eRight-Click a different block to try again.");
                        }
                    }
                }
            };

            getPlugin().getEventBus().registerListener(listener);
            cachedListeners.put(viewer.getUniqueId(), listener);
            // A chat reply cancels: it stops the expiry task and ends the session without touching
            // the value.
            TextReader.askForInput(viewer, (message) -> {
                if (!cachedListeners.containsKey(viewer.getUniqueId())) return;
                task.cancel();
                cachedListeners.remove(viewer.getUniqueId());
                HandlerList.unregisterAll(listener);
                viewer.sendMessage("§eRegion editing session canceled.");
                Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§a", 0, 10, 0);
                context.getContainerView().getContainer().open(getContainerView());
            });

            viewer.sendMessage("§aYou have just joined a session to set a region.");
            viewer.sendMessage("§e\"Left-Click\" §aand §e\"Right-Click\" §aon blocks to set the region.");
            Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(viewer), "§a", "§aLeft-Click to define the first position", 0, 2400, 0);
        });
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        // A null value means no region has been defined yet.
        if (getValue().get() == null) {
            return translate(Translatable.key("layout.displays.region.empty"));
        } else {
            // The minimum and maximum positions are passed as objects, so the text shown is their
            // own string form.
            Object[] placeholders = new Object[]{
                    "%world%", getValue().get().getWorld().getName(),
                    "%minimum%", getValue().get().getMinimumPosition(),
                    "%maximum%", getValue().get().getMaximumPosition()
            };
            return translate(Translatable.key("layout.displays.region.populated", placeholders));
        }
    }

    /**
     * _t returns an array, as the [0] read of the validator error also shows; this wraps it in the
     * List that getRenderDisplay returns.
     */
    private List<String> translate(Translatable key) {
        return Arrays.asList(super._t(key));
    }
}
