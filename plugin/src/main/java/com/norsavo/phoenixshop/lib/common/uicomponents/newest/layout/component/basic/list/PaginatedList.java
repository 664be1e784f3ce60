/*
 * Renders one page of a list into a component's slot compound, with optional previous and next
 * page buttons, a fallback item for empty slots and an optional add-item slot after the last item.
 * Subclasses supply a page of items through onPrepareItems and a total through countMaxItems.
 * onPreRender fetches the page and stores it, with the page count, in the container view's
 * metadata, and onRender and onClick read that stored list back. The current page also lives in
 * that metadata, so page changes go through setCurrentPage followed by updateView.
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
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.MathUtil;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang.NotImplementedException;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Base component for paginated item rendering.
 */
public abstract class PaginatedList<T> extends ClickableComponent<PaginatedList<T>> {

    /**
     * Metadata key templates, each formatted with the component id so that several lists in one
     * container view keep separate page, page-count and item entries.
     */
    public static String CURRENT_PAGE_KEY = "components.%s.current_page";
    public static String MAX_PAGES_KEY = "components.%s.max_pages";
    public static String ITEMS_KEY = "components.%s.items";

    /**
     * Paging layout and button settings; onRender and the align and direction getters also handle
     * a null value by skipping the buttons and using LEFT and HORIZONTAL.
     */
    @Getter
    protected final PagingData paging;

    /**
     * Supplies the add-item button; by default it yields air, which containsAddSlot treats as no
     * add slot at all.
     */
    @Getter
    private Function<RenderViewContext, VirtualItem> addItemSlot = this::onPrepareAddItem;

    /**
     * Supplies the item drawn into every visible slot before list items are placed, so slots left
     * without an item show it instead.
     */
    @Getter
    protected Function<RenderViewContext, VirtualItem> fallbackItem = ctx -> VirtualItem.air();

    /**
     * Runs for each item before it is drawn, receiving the absolute item index and the VirtualItem
     * it may fill in; the default does nothing.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private ItemRenderConsumer<T> onItemRender = (context, index, display, item) -> {
    };

    /**
     * Runs when a rendered item is clicked, with the absolute item index read from the clicked
     * stack; the default does nothing.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private ItemClickConsumer<T> onItemClick = (context, index, item) -> {
    };

    /**
     * No paging state is kept in the component data passed up; it all lives in container view
     * metadata.
     */
    public PaginatedList(SlotCompound slots, @NonNull PagingData paging) {
        super(slots, new ComponentData());
        this.paging = paging;
    }

    /**
     * Returns the items for the current page; limit is an end index (offset plus the slot count),
     * not a count, so the slice runs from offset up to limit.
     */
    public abstract List<T> onPrepareItems(RenderViewContext context, int offset, int limit);

    /**
     * Total number of items across all pages, used for the page count; onPreRender calls it after
     * onPrepareItems in the same pass.
     */
    public abstract int countMaxItems();

    public List<T> getPreparedItems() {
        return (List<T>) getContainerView().getMetadata(String.format(ITEMS_KEY, this.id));
    }

    @Deprecated
    public VirtualItem onPrepareAddItem(RenderViewContext context) {
        return VirtualItem.air();
    }

    @Deprecated
    public void onRenderItem(RenderViewContext context, int itemIndex, VirtualItem display, T item) {
        // The settable callback runs first, then the overridable hook, so both a lambda and a
        // subclass override see each item.
        onItemRender.accept(context, itemIndex, display, item);
        onItemRender(context, itemIndex, display, item);
    }

    @Deprecated
    public void onItemRender(RenderViewContext context, int itemIndex, VirtualItem display, T item) {
    }

    @Deprecated
    public void onItemClick(ClickViewContext context, int itemIndex, T item) {
        // onClick reaches the settable callback only through this method, so an override that does
        // not call super replaces the callback.
        onItemClick.accept(context, itemIndex, item);
    }

    @Override
    public void onPreRender(RenderViewContext renderViewContext) {
        ContainerView view = renderViewContext.getContainerView();

        // Setup prepared items
        int maxItems = getSlot().length(); // Max visible items
        // Pages are 1-based: on page 3 with 9 slots the offset is 18 and the request covers
        // indices 18 up to 27.
        int offset = (getCurrentPage() - 1) * maxItems;
        List<T> items = onPrepareItems(renderViewContext, offset, offset + maxItems);
        // Stored so that onRender and onClick, which run later, work on the same page slice.
        view.setMetadata(String.format(ITEMS_KEY, this.id), items, true);

        // Calc max pages
        int maxPage = items.isEmpty() ? 1 : (int) Math.ceil(
                (double) (countMaxItems()
                        + (containsAddSlot(renderViewContext) ? 1 : 0))
                        / maxItems
        );
        // The add slot counts as one more item: 20 items, an add slot and 9 slots give ceil(21 /
        // 9) = 3 pages. An empty current page yields 1 whatever countMaxItems returns.
        view.setMetadata(String.format(MAX_PAGES_KEY, this.id), maxPage, true);
    }

    @Override
    public void onRender(RenderViewContext renderViewContext) {
        // Setup
        int maxItems = getSlot().length(); // Max visible items
        List<T> items = (List<T>) getContainerView().getMetadata(String.format(ITEMS_KEY, this.id));
        // The page count is recomputed with the same formula as onPreRender rather than read back
        // from metadata.
        int maxPage = items.isEmpty() ? 1 : (int) Math.ceil(
                (double) (countMaxItems()
                        + (containsAddSlot(renderViewContext) ? 1 : 0))
                        / maxItems
        );

        // Render Paging Slots
        if (paging != null) {
            // The previous button appears on every page but the first, with the target page number
            // put in place of %page% in its name and lore.
            if (getCurrentPage() != 1) { // Render previous if page is not first
                int back = getCurrentPage() - 1;
                new VirtualItem()
                        .withSlots(paging.getPreviousPageController().getSlotsCompound())
                        .withItem(paging.getPreviousPageController().getMaterial())
                        .withCustomModelData(paging.getPreviousPageController().getCustomModelData())
                        .withItemModel(paging.getPreviousPageController().getItemModel())
                        .withDisplayName(_r(_t(paging.getPreviousPageController().getName())[0], "%page%", back))
                        .withLore(_r(Arrays.asList(_t(paging.getPreviousPageController().getLore())), "%page%", back))
                        .whenClick(action -> {
                            action.getContainerView().getEventBus().publish("previous-page");
                            // The page is read again at click time rather than captured, then
                            // updateView is called so the view is redrawn for the new page.
                            setCurrentPage(getCurrentPage() - 1);
                            getContainerView().updateView();
                        })
                        .render(renderViewContext);
            }

            // The next button is hidden on the last page and when there is a single page; with
            // maxPage 3 it shows on pages 1 and 2.
            if (getCurrentPage() != maxPage && maxPage != 1) { // Render next if page is not last
                int next = getCurrentPage() + 1;
                new VirtualItem()
                        .withSlots(paging.getNextPageController().getSlotsCompound())
                        .withItem(paging.getNextPageController().getMaterial())
                        .withCustomModelData(paging.getNextPageController().getCustomModelData())
                        .withItemModel(paging.getNextPageController().getItemModel())
                        .withDisplayName(_r(_t(paging.getNextPageController().getName())[0], "%page%", next))
                        .withLore(_r(Arrays.asList(_t(paging.getNextPageController().getLore())), "%page%", next))
                        .whenClick(action -> {
                            action.getContainerView().getEventBus().publish("next-page");
                            setCurrentPage(getCurrentPage() + 1);
                            getContainerView().updateView();
                        })
                        .render(renderViewContext);
            }
        }
        // Current index
        int currentIndex = 0;
        // Paging offset
        int pagingOffset = (getCurrentPage() - 1) * maxItems;
        // Boolean for add slot
        boolean addSlot = false;
        // Get template slots set by page direction.
        PaginationSettings.ItemsDirection itemsDirection = getItemsDirection();
        // Slot groups follow the configured direction; items continue across groups in list order
        // because currentIndex is shared by all groups.
        List<int[]> slotsList = itemsDirection == PaginationSettings.ItemsDirection.HORIZONTAL
                ? getSlot().horizontalGroups()
                : getSlot().verticalGroups();
        // Contains add slot
        boolean containsAddSlot = containsAddSlot(renderViewContext);

        // Fill in fallback items
        for (int[] group : slotsList) {
            // Counts the leading slots of this group that fit inside the container; only those get
            // fallback items and can hold list items.
            int visibleOnGroup = 0;

            for (int slot : group) {
                // Render fallback item
                int[] xyPositions = InventoryUtil.getXYPosition(slot);
                // A slot beyond column 9 or the container's row count ends the group, so every
                // later slot in that group is left out too.
                if (xyPositions[0] > 9 || xyPositions[1] > renderViewContext.getContainerType().getRows())
                    break;
                fallbackItem.apply(renderViewContext)
                        .withSlot(slot)
                        .render(renderViewContext);
                visibleOnGroup++;
            }

            // Group does not have items
            if (visibleOnGroup == 0)
                continue;

            // Items to render
            int toRender = Math.max(0, items.size() - currentIndex);
            // If contains add slot add 1 more
            int itemsToDisplay = containsAddSlot && !addSlot ? toRender + 1 : toRender;
            // Clamp items to render to visible slots on group
            itemsToDisplay = MathUtil.clamp(itemsToDisplay, 0, visibleOnGroup);

            // Items and the add slot are used up for this group, but the fallback items already
            // drawn stay.
            if (itemsToDisplay == 0)
                continue;
            // Item index offset
            int offset = 0;
            // Alignment shifts where items start among the visible slots; LEFT keeps offset 0.
            // With 9 visible slots and 4 to display, RIGHT starts at 5 and CENTER at 2, since 5 /
            // 2 is integer division.
            switch (getItemsAlign()) {
                case RIGHT -> {
                    offset = visibleOnGroup - itemsToDisplay;
                }
                case CENTER -> {
                    offset = (visibleOnGroup - itemsToDisplay) / 2;
                }
            }
            // Render items in current group
            for (int i = offset; i < offset + itemsToDisplay; i++) {
                // Each item is drawn over the fallback item already rendered into the same slot.
                int slot = group[i];
                int[] xyPositions = InventoryUtil.getXYPosition(slot);

                // If index have more than item list size, add add slot button and break
                if (currentIndex >= items.size()) {
                    // The add slot is placed once, in the first slot after the last item; it was
                    // already counted in itemsToDisplay above.
                    if (!addSlot) {
                        VirtualItem item = addItemSlot.apply(renderViewContext)
                                .withSlot(xyPositions[0], xyPositions[1]);
                        item.render(renderViewContext);
                        addSlot = true;
                    }
                    break;
                }

                // Get current item
                T item = items.get(currentIndex);
                // Create new virtual item
                VirtualItem virtualItem = new VirtualItem()
                        .withSlot(xyPositions[0], xyPositions[1]);

                // Call render item
                onRenderItem(renderViewContext, pagingOffset + currentIndex, virtualItem, item);

                // Render item display
                virtualItem
                        .withNbtTag("page-index", currentIndex)
                        .withNbtTag("item-index", pagingOffset + currentIndex)
                        .render(renderViewContext);

                // Increase current index
                currentIndex++;
            }
        }
    }

    /**
     * The defaults apply only when paging is null.
     */
    private PaginationSettings.ItemsAlign getItemsAlign() {
        return paging == null ? PaginationSettings.ItemsAlign.LEFT : paging.getItemsAlign();
    }

    private PaginationSettings.ItemsDirection getItemsDirection() {
        return paging == null ? PaginationSettings.ItemsDirection.HORIZONTAL : paging.getItemsDirection();
    }

    /**
     * Calls the add-item supplier to test its result, so the supplier runs on every check; a null
     * or air result means no add slot.
     */
    protected boolean containsAddSlot(RenderViewContext renderViewContext) {
        if (addItemSlot == null) return false;
        VirtualItem test = addItemSlot.apply(renderViewContext);
        return test != null && !test.getItem().getType().equals(Material.AIR);
    }

    @Override
    public void onClick(ClickViewContext context) {
        // Clicks on empty slots are ignored.
        ItemStack itemStack = context.getCurrentItem();

        if (itemStack == null || itemStack.getType() == Material.AIR)
            return;

        ItemBuilder wrapper = ItemBuilder.of(itemStack);
        List<T> items = (List<T>) context.getContainerView().getMetadata(String.format(ITEMS_KEY, this.id));
        // page-index is the item's position in the stored page list and item-index its position in
        // the whole list, both written as tags at render time; an out-of-range page-index ends the
        // click.
        if (wrapper.getNbtTagInt("page-index") >= items.size() || wrapper.getNbtTagInt("page-index") < 0) return;

        T item = items.get(wrapper.getNbtTagInt("page-index"));
        int i = wrapper.getNbtTagInt("item-index");
        onItemClick(context, i, item);
    }

    public PaginatedList<T> setAddItemSlot(Function<RenderViewContext, VirtualItem> item) {
        // A null supplier is replaced by one returning air, which turns the add slot off.
        if (item == null)
            item = ctx -> VirtualItem.air();

        this.addItemSlot = item;
        return this;
    }

    public PaginatedList<T> setFallbackItem(Function<RenderViewContext, VirtualItem> item) {
        this.fallbackItem = item;
        return this;
    }

    @Deprecated
    public PaginatedList<T> setAddItemSlot(VirtualItem item) {
        if (item == null)
            item = VirtualItem.air();

        VirtualItem finalItem = item;
        // The given item is captured once, so every render reuses that same VirtualItem instance.
        this.addItemSlot = ctx -> finalItem;
        return this;
    }

    @Deprecated
    public PaginatedList<T> setFallbackItem(VirtualItem item) {
        this.fallbackItem = ctx -> item;
        return this;
    }

    @Override
    public List<ClickAction> getDisplayActions() {
        // The list draws its slots directly in onRender rather than through a display list, so
        // these two methods throw if called.
        throw new NotImplementedException("PaginatedList don't support getDisplayActions");
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext renderViewContext) {
        throw new NotImplementedException("PaginatedList don't support getRenderDisplay");
    }

    public int getCurrentPage() {
        // Defaults to page 1 when no page has been stored for this component.
        return (int) getContainerView().getMetadata(String.format(CURRENT_PAGE_KEY, this.id), 1);
    }

    public int setCurrentPage(int i) {
        getContainerView().setMetadata(String.format(CURRENT_PAGE_KEY, this.id), i, true);
        return i;
    }

    public int getMaxPages() {
        // Reads the count written by onPreRender, or 1 before the first pre-render.
        return (int) getContainerView().getMetadata(String.format(MAX_PAGES_KEY, this.id), 1);
    }

    public final int getPreviousPage() {
        // Clamped so the first page returns 1 rather than 0.
        return Math.max(1, getCurrentPage() - 1);
    }

    public final int getNextPage() {
        // Clamped to the stored page count, so the last page returns itself.
        return Math.min(getMaxPages(), getCurrentPage() + 1);
    }

    public final boolean isFirstPage() {
        return getCurrentPage() == 1;
    }

    public final boolean isLastPage() {
        return getCurrentPage() == getMaxPages();
    }

    public final void switchTo(int i) {
        // Out-of-range targets are clamped: with 3 pages, switchTo(5) goes to page 3 and
        // switchTo(0) to page 1; the view is then redrawn.
        setCurrentPage(MathUtil.clamp(i, 1, getMaxPages()));
        getContainerView().updateView();
    }

    public final boolean switchToPreviousPage() {
        // Returns false without redrawing when already on the first page.
        if (isFirstPage()) return false;

        switchTo(getCurrentPage() - 1);
        return true;
    }

    public final boolean switchToNextPage() {
        // The last page is judged by the page count stored in the latest onPreRender.
        if (isLastPage()) return false;

        switchTo(getCurrentPage() + 1);
        return true;
    }

    @FunctionalInterface
    public interface ItemRenderConsumer<T> {
        /**
         * itemIndex is the position in the whole list, not within the current page.
         */
        void accept(RenderViewContext renderViewContext, int itemIndex, VirtualItem display, T item);
    }

    @FunctionalInterface
    public interface ItemClickConsumer<T> {
        void accept(ClickViewContext clickViewContext, int itemIndex, T item);
    }
}
