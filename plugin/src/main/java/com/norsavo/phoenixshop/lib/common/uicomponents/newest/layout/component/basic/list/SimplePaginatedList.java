/*
 * Pages through a list that a supplier builds from the container view. Each onPrepareItems call
 * copies the supplier's list, keeps its size for countMaxItems and returns the slice for the
 * requested page, so countMaxItems reflects the last preparation.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Simple paginated list implementation backed by an items supplier.
 */
@Getter
public class SimplePaginatedList<T> extends PaginatedList<T> {

    @Setter
    @Accessors(chain = true)
    private Function<ContainerView, List<T>> itemsSupplier;

    private List<T> cachedItems;
    /**
     * Size of the last copy; stays 0 until onPrepareItems has run.
     */
    private int cachedItemsSize;

    public SimplePaginatedList(SlotCompound slots, @NonNull PagingData paging, Function<ContainerView, List<T>> itemsSupplier) {
        super(slots, paging);
        this.itemsSupplier = itemsSupplier;
    }

    public SimplePaginatedList(SlotCompound slots, @NonNull PagingData paging, List<T> items) {
        super(slots, paging);
        // Wraps the given list on each call rather than copying it, so changes to that list appear
        // on the next render.
        this.itemsSupplier = (view) -> Collections.synchronizedList(items);
    }

    @Override
    public List<T> onPrepareItems(RenderViewContext context, int offset, int limit) {
        cachedItems = new ArrayList<>(itemsSupplier.apply(context.getContainerView()));
        cachedItemsSize = cachedItems.size();
        int from = Math.max(0, offset);
        int to = Math.min(cachedItems.size(), limit);
        // Keeps the slice valid past the end: with 20 items, offset 18 and limit 27 give indices
        // 18 to 20, while offset 27 gives from 27 and to 20, so from becomes 20 and the slice is
        // empty.
        if (from > to) from = to;
        return cachedItems.subList(from, to);
    }

    @Override
    public int countMaxItems() {
        return cachedItemsSize;
    }
}
