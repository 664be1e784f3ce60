/*
 * Adds a one-based current page to a container view, with the page count asked of the paginated
 * container for this view. Page moves are clamped into range and make the container redraw for the
 * viewer.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.PaginatedContainerFrame;
import com.norsavo.phoenixshop.lib.common.utils.utility.MathUtil;

import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
@Deprecated
public class PaginatedContainerView extends ContainerView {
    private int currentPage = 1;

    public PaginatedContainerView(PaginatedContainerFrame<?> container, Player viewer) {
        super(container, viewer);
    }

    public final int getPreviousPage() {
        return Math.max(1, currentPage - 1);
    }

    /**
     * With 3 pages and current page 3, this returns 3, not 4.
     */
    public final int getNextPage() {
        return Math.min(getContainer().getMaxPages(this), currentPage + 1);
    }

    public final boolean isFirstPage() {
        return currentPage == 1;
    }

    public final boolean isLastPage() {
        return currentPage == getContainer().getMaxPages(this);
    }

    /**
     * Clamps before storing: with 3 pages, switchTo(7) stores 3 and switchTo(0) stores 1, and then
     * the container redraws for the viewer.
     */
    public final void switchTo(int page) {
        this.currentPage = MathUtil.clamp(page, 1, getContainer().getMaxPages(this));
        getContainer().updateView(viewer);
    }

    /**
     * Returns false without a redraw when already on the first page; switchToNextPage does the
     * same on the last page.
     */
    public final boolean switchToPreviousPage() {
        if(isFirstPage()) {
            return false;
        }
        switchTo(currentPage - 1);
        return true;
    }

    public final boolean switchToNextPage() {
        if(isLastPage()) {
            return false;
        }
        switchTo(currentPage + 1);
        return true;
    }

    @Override
    public PaginatedContainerFrame<?> getContainer() {
        return (PaginatedContainerFrame<?>) super.getContainer();
    }
}
