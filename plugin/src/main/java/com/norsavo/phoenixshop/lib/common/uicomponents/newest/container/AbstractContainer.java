package com.norsavo.phoenixshop.lib.common.uicomponents.newest.container;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.OpenViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public abstract class AbstractContainer {

    @Getter
    protected final ServerPlugin plugin;
    @Getter
    protected final Map<UUID, ContainerView> viewersContext = new ConcurrentHashMap<>();
    @Getter @Setter @Deprecated
    protected boolean skipNextOnCloseEvent;

    public AbstractContainer(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    /*
     *  Virtual methods
     */

    public abstract void onInitialize(ContainerView view);

    // This method gets called when the view is opened. Use it to set the title, type, and other properties of the view.
    public abstract void onOpen(OpenViewContext context);

    // This method gets called when the view is rendered. Use it to build your container menu items with the builder.
    public abstract void onRender(RenderViewContext context);

    // This method gets called when an item is rendered. Use it to customize the item.
    public void onRenderSlot(RenderViewContext context, VirtualItem item) {
    }

    // This method gets called when an item is clicked. Use it to handle click events.
    public void onClick(ClickViewContext context) {
    }

    // This method gets called when the view is closed.
    public void onClose(CloseViewContext context) {
    }

    /*
     *  Logic methods
     */

    /**
     * Opens a new view for the given player on this container.
     *
     * @param viewer the player to open the view for
     */
    public void open(Player viewer) {
        open(new ContainerView(this, viewer));
    }

    /**
     * Opens a new view on this container.
     *
     * @param view the view to open
     */
    public void open(ContainerView view) {
        // In debug mode, captures the caller's stack here so an error on the async thread can be
        // traced back to who called open.
        Exception originalException = plugin.isDebugEnabled() ? new Exception() : null;
        // Marked open before the async work starts so a close that arrives afterwards is seen by
        // the sync check below.
        view.setClosed(false);

        // Initialization, onOpen and rendering run off the main thread; only the actual
        // openInventory call is scheduled back onto the player's thread.
        Utilities.getAsyncService().execute(() -> {
            try {
                if (!Utilities.isPlayerOnline(view.getViewer())) {
                    return;
                }

                // Removes the viewer from whichever container the view belonged to before, which
                // may be this one, before the view is rebound here.
                view.getContainer().getViewersContext().remove(view.getViewer().getUniqueId());
                view.setContainer(this);

                // Save old metadata and clear non-persistent entries
                Map<String, Object> oldMetadata = new HashMap<>(view.getMetadata());
                // Copied before clearing so that a cancelled open can put back both the values and
                // which keys were persistent.
                Set<String> oldPersistentKeys = new HashSet<>(view.getPersistentMetadataKeys());
                clearNonPersistentMetadata(view);

                // Lifecycle: Initialize
                onInitialize(view);

                // Lifecycle: Open view context
                OpenViewContext openContext = new OpenViewContext(this, view);
                onOpen(openContext);

                // If the onOpen event is cancelled, restore old metadata
                if (openContext.isCancelled()) {
                    // Restore old metadata
                    for (Map.Entry<String, Object> entry : oldMetadata.entrySet()) {
                        // Restores each old entry with its former persistence flag. Keys added
                        // during onInitialize or onOpen are not removed.
                        view.setMetadata(entry.getKey(), entry.getValue(), oldPersistentKeys.contains(entry.getKey()));
                    }

                    return;
                }

                view.setContainerType(openContext.getContainerType());
                view.setContainerTitle(openContext.getContainerTitle());

                // Lifecycle: Render view context
                RenderViewContext renderContext = new RenderViewContext(this, view);
                // The inventory is created before onRender so the render context can fill its
                // slots.
                Inventory inventory = renderContext.prepareInventory(view);
                onRender(renderContext);

                // Null slots are left empty here; unlike updateView, nothing is cleared because
                // the inventory is new.
                for (int i = 0; i < renderContext.getSlots().length; i++) {
                    if (renderContext.getSlots()[i] != null) {
                        VirtualItem item = new VirtualItem().withSlot(i).withItem(renderContext.getSlots()[i]);
                        onRenderSlot(renderContext, item);
                        item.render(inventory);
                    }
                }

                view.setInventory(inventory);
                view.setConsumers(renderContext.getConsumers());
                // Registered before the sync task runs so updates reaching this viewer in between
                // find the view.
                viewersContext.put(view.getViewer().getUniqueId(), view);

                plugin.getScheduler().runSync(view.getViewer(), () -> {
                    // The view may have been closed while the async work ran; in that case the
                    // registration is dropped and nothing is opened.
                    if (view.isClosed()) {
                        viewersContext.remove(view.getViewer().getUniqueId());
                        return;
                    }

                    view.getViewer().openInventory(inventory);
                    viewersContext.put(view.getViewer().getUniqueId(), view);
                });
            } catch (Exception e) {
                if (originalException != null) {
                    // Attaches the captured caller stack as the cause. initCause throws if the
                    // exception already has a cause set.
                    e.initCause(originalException);
                }
                plugin.getLogger().error("Error opening container", e);
            }
        });
    }

    /*
     *  Update methods
     */

    /**
     * Updates all the views of this container.
     * Each view's inventory is updated.
     */
    public void updateViews() {
        // Iterates over a snapshot because updateView removes and re-adds entries in
        // viewersContext.
        for (ContainerView view : new ArrayList<>(viewersContext.values())) {
            plugin.getScheduler().execute(view.getViewer(), () -> updateView(view));
        }
    }

    /**
     * Updates the view of this container associated with the given viewer, if any.
     *
     * @param viewer The viewer whose view is to be updated.
     */
    public void updateView(Player viewer) {
        ContainerView view = viewersContext.get(viewer.getUniqueId());

        if (view != null) {
            plugin.getScheduler().execute(viewer, () -> updateView(view));
        }
    }

    /**
     * Updates the given view of this container.
     * The view's inventory is updated.
     *
     * @param view The view to update
     */
    public void updateView(ContainerView view) {
        // Offline viewers are dropped from the map instead of being rendered.
        if (!Utilities.isPlayerOnline(view.getViewer())) {
            viewersContext.remove(view.getViewer().getUniqueId());
            return;
        }

        Player viewer = view.getViewer();
        Inventory topInv = viewer.getOpenInventory().getTopInventory();

        // Re-renders only if the player's top inventory is still this view; otherwise the player
        // has moved on and the view is unregistered.
        if (topInv.getHolder() instanceof ContainerView && topInv.getHolder().equals(view)) {
            clearNonPersistentMetadata(view);
            // Unregistered during the re-render and put back afterwards.
            viewersContext.remove(view.getViewer().getUniqueId());

            onInitialize(view);

            RenderViewContext renderContext = new RenderViewContext(this, view);
            onRender(renderContext);

            for (int i = 0; i < renderContext.getSlots().length; i++) {
                if (renderContext.getSlots()[i] == null) {
                    // Slots that are no longer rendered are cleared to AIR so items from the
                    // previous render do not stay.
                    view.getInventory().setItem(i, new ItemStack(Material.AIR));
                    continue;
                }

                VirtualItem item = new VirtualItem().withSlot(i).withItem(renderContext.getSlots()[i]);
                onRenderSlot(renderContext, item);
                item.render(view.getInventory());
            }

            viewersContext.put(view.getViewer().getUniqueId(), view);
            view.setConsumers(renderContext.getConsumers());
            // Pushes the changed slots to the client.
            view.getViewer().updateInventory();
        } else {
            viewersContext.remove(viewer.getUniqueId());
        }
    }

    protected void clearNonPersistentMetadata(ContainerView view) {
        // Iterates over a copy of the keys because removeMetadata changes the map during the loop.
        for (String key : new HashSet<>(view.getMetadata().keySet())) {
            if (!view.getPersistentMetadataKeys().contains(key)) {
                view.removeMetadata(key);
            }
        }
    }

}
