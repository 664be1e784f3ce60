/*
 * Shows a paged list of items that is loaded asynchronously, with previous and next page buttons.
 * Before each render, onPreRender cancels any load still running, asks the subclass for the
 * current page's items and the total count at the same time, and stores the results in the view's
 * metadata. Meanwhile onRender fills every list slot with the loading item. When both futures
 * finish, renderLoadedItems runs through the scheduler, draws the page into a separate context and
 * copies those slots into the live inventory. The page number, results and pending future are kept
 * as view metadata under keys scoped by this component's id, so each viewer has its own state.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.MathUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang.NotImplementedException;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

@Deprecated
public abstract class AsyncPaginatedList<T> extends ClickableComponent<AsyncPaginatedList<T>> {

    /**
     * Metadata key templates; %s is filled with this component's id, so two lists in one view do
     * not share page state or loaded data.
     */
    public static String CURRENT_PAGE_KEY = "components.%s.current_page";
    public static String MAX_PAGES_KEY = "components.%s.max_pages";
    public static String ITEMS_KEY = "components.%s.items";
    public static String MAX_ITEMS_KEY = "components.%s.max_items";
    public static String COMPLETABLE_FUTURE_KEY = "components.%s.completable_future";
    /**
     * Caps how many times renderLoadedItems re-schedules itself, one tick apart, while the view
     * has no inventory yet.
     */
    private static final int MAX_RENDER_ATTEMPTS = 20;

    @Getter
    protected final PagingData paging;

    /**
     * Written into each usable list slot before the page items are placed, so slots the page does
     * not fill show this item; by default that is air.
     */
    @Getter
    @Setter
    protected VirtualItem.VirtualItemConsumer fallbackItem = (ctx, view) -> view.withItem(Material.AIR);

    public AsyncPaginatedList(SlotCompound slots, @NonNull PagingData paging) {
        super(
            slots,
            new ComponentData()
        );
        this.paging = paging;
    }

    /**
     * Receives a start index and an end index, both computed from the current page, not a start
     * and a count. For example, with 9 slots on page 3 it gets start 18 and max 27.
     */
    public abstract CompletableFuture<List<T>> onPrepareItems(ContainerView view, int start, int max);
    public abstract CompletableFuture<Integer> countMaxItems(ContainerView view);

    public abstract void onRenderItem(RenderViewContext ctx, int index, VirtualItem item, T data);
    public abstract void onItemClick(ClickViewContext ctx, int index, T data);

    /**
     * Method used to call on render to set the loading item.
     *
     * @return the loading item
     */
    public abstract VirtualItem prepareLoadingSlot();

    /**
     * Runs before each render. The result is applied later, on the scheduler, so this method
     * itself never draws the loaded items.
     */
    @Override
    public void onPreRender(RenderViewContext context) {
        ContainerView view = context.getContainerView();

        CompletableFuture<Void> currentTask = (CompletableFuture<Void>) view.getMetadata(String.format(COMPLETABLE_FUTURE_KEY, this.id));
        // A load still running from an earlier render, such as after a quick page change, is
        // cancelled so its result does not overwrite the new page.
        if (currentTask != null && !currentTask.isDone()) {
            try {
                currentTask.cancel(true);
            } catch (CancellationException ignored) {
            }
        }

        // The page size equals the number of slots this component covers.
        int maxItemsPerPage = this.getSlot().length();
        int currentPage = this.getCurrentPage(view);
        int start = (currentPage - 1) * maxItemsPerPage;
        int max = start + maxItemsPerPage;
        // Fazendo as requisições simultaneamente
        CompletableFuture<List<T>> futureItems = this.onPrepareItems(view, start, max);
        CompletableFuture<Integer> futureMaxItems = this.countMaxItems(view);

        // Combinando os dois resultados
        CompletableFuture<Void> combinedFuture = futureItems.thenCombine(futureMaxItems, (items, maxItems) -> {
            view.setMetadata(String.format(ITEMS_KEY, this.id), items, true);
            view.setMetadata(String.format(MAX_ITEMS_KEY, this.id), maxItems, true);
            // An empty page always counts as one page. Otherwise the page count rounds up, so 20
            // items at 9 per page gives 3 pages.
            view.setMetadata(String.format(MAX_PAGES_KEY, this.id), items.isEmpty() ? 1 : (int) Math.ceil((double) maxItems / maxItemsPerPage), true);
            return null;
        });

        // A failed or cancelled load yields false, so nothing is rendered. Only errors that are
        // not cancellations get their stack trace printed.
        combinedFuture
            .handle((unused, throwable) -> {
                if (throwable != null) {
                    if (!isExpectedCancellation(throwable)) {
                        throwable.printStackTrace();
                    }
                    return false;
                }

                return true;
            })
            .thenAccept(success -> {
                if (!success) {
                    return;
                }

                // The loaded page is drawn through the plugin scheduler's runSync for this viewer,
                // starting at attempt 0.
                context.getPlugin().getScheduler().runSync(view.getViewer(), () -> renderLoadedItems(context, view, maxItemsPerPage, 0));
            });

        // Stores the combined future so the next onPreRender can find it and cancel it.
        view.setMetadata(String.format(COMPLETABLE_FUTURE_KEY, this.id), combinedFuture, true);
    }

    /**
     * Draws the loaded page into the viewer's open inventory, working from the items and counts
     * that onPreRender stored.
     */
    private void renderLoadedItems(RenderViewContext context, ContainerView view, int maxItemsPerPage, int attempt) {
        // Stops if the viewer has gone offline, since there is nothing left to update.
        if (!view.getViewer().isOnline()) {
            return;
        }

        // The inventory may not exist yet when the load finishes. The method then retries with a
        // delay of 1, up to MAX_RENDER_ATTEMPTS times, and gives up if the view has closed.
        if (view.getInventory() == null) {
            if (!view.isClosed() && attempt < MAX_RENDER_ATTEMPTS) {
                context.getPlugin().getScheduler().runSync(
                    view.getViewer(),
                    () -> this.renderLoadedItems(context, view, maxItemsPerPage, attempt + 1),
                    1L
                );
            }
            return;
        }

        // Skips only when the view is closed and the viewer's top inventory is no longer this one.
        if (view.isClosed() && view.getViewer().getOpenInventory().getTopInventory() != view.getInventory()) {
            return;
        }

        // Renders into a fresh context built from the same container and view, so only the slots
        // collected below are copied into the live inventory.
        RenderViewContext other = new RenderViewContext(context.getContainer(), context.getContainerView());
        this.onRenderItems(other);
        SlotCompound slots = this.getSlot().clone();
        // Adds the pager button slots to the copy set, using the same rules onRenderItems uses to
        // decide whether each button is drawn.
        if (this.getCurrentPage(view) != 1) {
            slots.with(this.paging.getPreviousPageController().getSlotsCompound());
        }
        int maxItems = (Integer) context.getContainerView().getMetadata(String.format(MAX_ITEMS_KEY, this.id));
        List<T> items = (List<T>) context.getContainerView().getMetadata(String.format(ITEMS_KEY, this.id));
        int maxPages = items.isEmpty() ? 1 : (int) Math.ceil((double) maxItems / maxItemsPerPage);
        if (this.getCurrentPage(view) != maxPages && maxPages != 1) {
            slots.with(this.paging.getNextPageController().getSlotsCompound());
        }

        for (int slot : slots.asArray()) {
            // A slot the fresh render left empty is set to air in the live inventory, and its
            // click consumer is not copied.
            if (other.getSlots()[slot] == null) {
                view.getInventory().setItem(slot, new ItemStack(Material.AIR));
                continue;
            }

            VirtualItem item = new VirtualItem().withSlot(slot).withItem(other.getSlots()[slot]);
            other.getContainer().onRenderSlot(other, item);
            item.render(view.getInventory());
            // Copies the click handler with the item, so clicks on the live inventory go to the
            // handler that onRenderItems set up.
            view.getConsumers()[slot] = other.getConsumers()[slot];
        }

        view.getViewer().updateInventory();
    }

    /**
     * Walks the cause chain, so a CancellationException wrapped in a CompletionException or any
     * other exception still counts as an expected cancellation. A chain that ends in null returns
     * false.
     */
    private boolean isExpectedCancellation(Throwable throwable) {
        if (throwable == null) {
            return false;
        }

        if (throwable instanceof CancellationException) {
            return true;
        }

        if (throwable instanceof CompletionException) {
            return isExpectedCancellation(throwable.getCause());
        }

        return isExpectedCancellation(throwable.getCause());
    }

    /**
     * Shows the loading item in every list slot until renderLoadedItems replaces them.
     */
    @Override
    public void onRender(RenderViewContext context) {
        VirtualItem item = this.prepareLoadingSlot();
        item.withSlots(this.getSlot()).render(context);
    }

    /**
     * Requires ITEMS_KEY and MAX_ITEMS_KEY to be set already, so it only works once a load has
     * completed.
     */
    public void onRenderItems(RenderViewContext context) {
        ContainerView view = context.getContainerView();

        int maxItemsPerPage = this.getSlot().length();
        List<T> items = (List<T>) context.getContainerView().getMetadata(String.format(ITEMS_KEY, this.id));
        int maxItems = (Integer) context.getContainerView().getMetadata(String.format(MAX_ITEMS_KEY, this.id));
        int maxPages = items.isEmpty() ? 1 : (int) Math.ceil((double) maxItems / maxItemsPerPage);

        // The previous button appears on every page after the first. Its name and lore replace
        // %page% with the target page number.
        if (this.getCurrentPage(view) != 1) {
            int previousPage = this.getCurrentPage(view) - 1;
            new VirtualItem()
                .withSlots(this.paging.getPreviousPageController().getSlotsCompound())
                .withItem(this.paging.getPreviousPageController().getMaterial())
                .withCustomModelData(this.paging.getPreviousPageController().getCustomModelData())
                .withItemModel(this.paging.getPreviousPageController().getItemModel())
                .withDisplayName(_r(_t(this.paging.getPreviousPageController().getName())[0], "%page%", previousPage))
                .withLore(_r(Arrays.asList(_t(this.paging.getPreviousPageController().getLore())), "%page%", previousPage))
                .whenClick(click -> {
                    click.getContainerView().getEventBus().publish("previous-page");
                    // The click moves the page stored in metadata and calls updateView, which runs
                    // onPreRender again and loads the new page.
                    this.setCurrentPage(view, this.getCurrentPage(view) - 1);
                    view.updateView();
                }).render(context);
        }

        // The next button is hidden on the last page and whenever there is only one page.
        if (this.getCurrentPage(view) != maxPages && maxPages != 1) {
            int nextPage = this.getCurrentPage(view) + 1;
            new VirtualItem()
                .withSlots(this.paging.getNextPageController().getSlotsCompound())
                .withItem(this.paging.getNextPageController().getMaterial())
                .withCustomModelData(this.paging.getNextPageController().getCustomModelData())
                .withItemModel(this.paging.getNextPageController().getItemModel())
                .withDisplayName(_r(_t(this.paging.getNextPageController().getName())[0], "%page%", nextPage))
                .withLore(_r(Arrays.asList(_t(this.paging.getNextPageController().getLore())), "%page%", nextPage))
                .whenClick(click -> {
                    click.getContainerView().getEventBus().publish("next-page");
                    this.setCurrentPage(view, this.getCurrentPage(view) + 1);
                    view.updateView();
                }).render(context);
        }

        // i counts items placed on this page across all slot groups. startIndex turns it into a
        // position in the whole list.
        int i = 0;
        int startIndex = (this.getCurrentPage(view) - 1) * maxItemsPerPage;
        for (int[] group : this.getSlot().horizontalGroups()) {
            int usable = 0;
            for (int slot : group) {
                int[] position = InventoryUtil.getXYPosition(slot);
                // Stops at the first slot that is outside the nine columns or below the
                // container's last row, so only the slots before it in the group are usable.
                if (position[0] > 9 || position[1] > context.getContainerType().getRows()) {
                    break;
                }

                this.fallbackItem.setItem(context, position[0], position[1]);
                usable++;
            }

            if (usable == 0) {
                continue;
            }

            // The number of items this row takes is what remains, capped at the row's usable
            // slots. For example, 3 remaining items in a 7-slot row gives 3.
            int occupied = MathUtil.clamp(items.size() - i, 0, usable);
            if (occupied == 0) {
                continue;
            }

            int offset = 0;
            // Shifts the items within the row. For 3 items in 7 slots, RIGHT gives offset 4 and
            // CENTER gives offset 2, filling slots 2 to 4. Any other alignment starts at 0.
            switch (this.paging.getItemsAlign()) {
                case RIGHT:
                    offset = usable - occupied;
                    break;
                case CENTER:
                    offset = (usable - occupied) / 2;
                    break;
                default:
                    break;
            }

            for (int j = offset; j < offset + occupied; j++) {
                int[] position = InventoryUtil.getXYPosition(group[j]);

                T item = items.get(i);
                VirtualItem virtualItem = new VirtualItem();
                // The subclass gets the index in the whole list, but the NBT tag below stores the
                // index within this page's loaded list, and onClick resolves clicks with that.
                this.onRenderItem(context, startIndex + i, virtualItem, item);
                virtualItem.withSlot(position[0], position[1])
                    .withNbtTag("item-index", i)
                    .render(context);

                i++;
            }
        }
    }

    @Override
    public void onClick(ClickViewContext context) {
        ItemStack itemStack = context.getCurrentItem();
        // Clicks on empty or air slots, such as fallback slots, are ignored.
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return;
        }

        ItemBuilder wrapper = ItemBuilder.of(itemStack);
        List<T> items = (List<T>) context.getContainerView().getMetadata(String.format(ITEMS_KEY, this.id));
        // The index read here is the position within the loaded page list written during render,
        // so it is checked against that list's size.
        int index = wrapper.getNbtTagInt("item-index");
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }

        T item = items.get(index);
        if (item == null) {
            return;
        }

        // The index passed on here is the one within the page, not the one within the whole list.
        this.onItemClick(context, index, item);
    }

    public int getCurrentPage(ContainerView view) {
        // Reads the page from view metadata and falls back to 1 when none has been stored.
        return view.getMetadata(String.format(CURRENT_PAGE_KEY, this.id), 1);
    }

    public int setCurrentPage(ContainerView view, int currentPage) {
        view.setMetadata(String.format(CURRENT_PAGE_KEY, this.id), currentPage, true);
        return currentPage;
    }

    public int getMaxPages(ContainerView view) {
        // MAX_PAGES_KEY is written when a page load completes, so it stays 1 until the first load
        // finishes.
        return view.getMetadata(String.format(MAX_PAGES_KEY, this.id), 1);
    }

    public final int getPreviousPage(ContainerView view) {
        return Math.max(1, this.getCurrentPage(view) - 1);
    }

    public final int getNextPage(ContainerView view) {
        // Capped by getMaxPages, so on the last page this returns the current page.
        return Math.min(this.getMaxPages(view), this.getCurrentPage(view) + 1);
    }

    public final boolean isFirstPage(ContainerView view) {
        return this.getCurrentPage(view) == 1;
    }

    public final boolean isLastPage(ContainerView view) {
        return this.getCurrentPage(view) == this.getMaxPages(view);
    }

    public final void switchTo(ContainerView view, int page) {
        // The requested page is clamped to between 1 and the last known page count before the view
        // is refreshed. For example, asking for page 9 of 3 opens page 3.
        this.setCurrentPage(view, MathUtil.clamp(page, 1, this.getMaxPages(view)));
        view.updateView();
    }

    public final boolean switchToPreviousPage(ContainerView view) {
        if (this.isFirstPage(view)) {
            return false;
        }

        this.switchTo(view, this.getCurrentPage(view) - 1);
        return true;
    }

    public final boolean switchToNextPage(ContainerView view) {
        if (this.isLastPage(view)) {
            return false;
        }

        this.switchTo(view, this.getCurrentPage(view) + 1);
        return true;
    }

    /**
     * Not supported by this component: calling it always throws.
     */
    @Override
    public List<ClickAction> getDisplayActions() {
        throw new NotImplementedException("AsyncPaginatedList don't support getDisplayActions");
    }

    /**
     * Not supported by this component: calling it always throws.
     */
    @Override
    public List<String> getRenderDisplay(RenderViewContext renderViewContext) {
        throw new NotImplementedException("AsyncPaginatedList don't support getRenderDisplay");
    }
 
}
