/*
 * Draws a shop's main menu. The categories a viewer may see are dealt onto the configured slots
 * page by page, with page arrows, a close button and an optional deal button around them. The
 * current page is kept in the view's metadata. The arrows write it and redraw, and each render
 * clamps it to the pages that exist. While a sale countdown or a deal is on screen, one delayed
 * redraw per view is queued. A warning is logged once per shop identifier when categories overflow
 * onto extra pages but no next-page button is shown.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class ShopMenu extends ShopLayout<ShopMenuConfiguration> {

    /**
     * Shop identifiers already warned about. The set is static and concurrent, so each identifier
     * is warned about once across all menus and renders.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * Metadata key for the 1-based page number stored on each view.
     */
    private static final String PAGE_KEY = "shop.page";

    /**
     * Views that already have a redraw queued. tickLater adds the view and the queued task removes
     * it, so repeated renders do not stack up tasks.
     */
    private final Set<ContainerView> ticking = ConcurrentHashMap.newKeySet();

    public ShopMenu(PhoenixShop plugin, Shop shop) {
        super(plugin, shop, plugin.getShopMenus().main(shop), null);
    }

    @Override
    public void onPrepare(com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView view) {
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        // Key and value pairs alternate: the coloured display name, then the same name with its
        // colour codes stripped.
        return new Object[]{
                "%shop_colored%", Text.color(model.getDisplayName()),
                "%shop%", Text.strip(model.getDisplayName())
        };
    }

    /** A button whose slot is blank is simply not part of the layout. */
    private static boolean isShown(ContainerItemsConfiguration.ItemConfiguration button) {
        // Counts as not shown: a null button, a null or empty slot set, or a first slot below
        // zero, such as -1.
        return button != null && button.getSlot() != null && button.getSlot().length() > 0 && button.getSlot().getFirst() >= 0;
    }

    /** The categories deal their pages out onto the category slots, in the configured order. */
    private List<Map<Integer, Category>> layout(int[] slots, List<Category> categories) {
        // With 16 categories and 14 slots, page one fills all 14 slots in order, and page two maps
        // only the first two slots to categories 15 and 16.
        List<Category> flowing = new ArrayList<>(categories);
        List<Map<Integer, Category>> pages = new ArrayList<>();
        int next = 0;
        // The do-while always yields at least one page, which is empty when there are no
        // categories. With no slots it stops after that single page, because next could never
        // advance.
        do {
            Map<Integer, Category> page = new LinkedHashMap<>();
            for (int slot : slots)
                if (next < flowing.size())
                    page.put(slot, flowing.get(next++));
            pages.add(page);
        } while (next < flowing.size() && slots.length > 0);
        return pages;
    }

    /** Flips the page and redraws the view. */
    private void turn(com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView view, int page) {
        // onRender reads this value back and clamps it, so an out-of-range page cannot break the
        // lookup.
        view.setMetadata(PAGE_KEY, page, true);
        view.updateView();
    }

    @Override
    protected boolean openForm(Player viewer) {
        return BedrockForms.shop(this, viewer);
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        ShopMenuConfiguration config = config();
        ContainerItemsConfiguration.NonSlotItemConfiguration template = config.getCategoryItem();
        Player viewer = context.getViewer();
        int[] slots = config.getCategorySlots().asArray();
        // A category is listed only if it is flagged for the main menu, and, when the settings
        // hide locked categories, only if the viewer may open it.
        boolean hideLocked = shop.getSettingsFile().isHidingLockedCategories();
        List<Category> categories = new ArrayList<>();
        for (Category category : model.getCategories())
            if (category.isInMainMenu() && (!hideLocked || shop.getShopFacade().isOpenTo(viewer, category)))
                categories.add(category);
        List<Map<Integer, Category>> layout = layout(slots, categories);
        int pages = layout.size();
        com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView view = context.getContainerView();
        // Defaults to 1 when no page is stored. A stored 5 with 3 pages becomes 3, and 0 becomes
        // 1. pages is never below 1 because layout always returns a page.
        int page = Math.max(1, Math.min(pages, view.getMetadata(PAGE_KEY, 1)));
        // WARNED.add runs last, so an identifier is recorded only when the warning actually fires.
        if (pages > 1 && !isShown(config.getNextPage()) && WARNED.add(model.getIdentifier()))
            shop.getLogger().warn("The shop \"" + model.getIdentifier() + "\" has more categories than its main menu shows at once and no page buttons, so some are hidden. "
                    + "Fix it with /pshop editlayout " + model.getIdentifier() + " main.");
        // categories on sale show how much time is still on the clock
        boolean counting = false;
        // Converts the 1-based page to the list index.
        for (Map.Entry<Integer, Category> placed : layout.get(page - 1).entrySet()) {
            Category category = placed.getValue();
            // Becomes true if any category on this page has sale time left.
            counting |= shop.getShopFacade().saleEndsIn(category) > 0;
            categoryIcon(VirtualItem.from(category.getIcon().parseItem()), viewer, category, template).withSlot(placed.getKey()).whenClick(ctx -> enter(ctx.getViewer(), category, template)).render(context);
        }
        // Each arrow's %page% is the page it leads to. On page 2 of 3, previous shows 1 and next
        // shows 3.
        if (page > 1)
            render(context, config.getPreviousPage(), null, null, ctx -> {
                cue(ctx.getViewer(), model.getPreviousPageActions());
                turn(view, page - 1);
            }, "%page%", page - 1, "%pages%", pages);
        if (page < pages)
            render(context, config.getNextPage(), null, null, ctx -> {
                cue(ctx.getViewer(), model.getNextPageActions());
                turn(view, page + 1);
            }, "%page%", page + 1, "%pages%", pages);
        // The close button is drawn on every page.
        render(context, config.getCloseItem(), null, null, ctx -> ctx.getViewer().closeInventory());
        // redraw shortly while a deal or a sale countdown is on screen
        if (renderDeal(context, config.getDealItem(), viewer) || counting)
            tickLater(view, viewer);
    }



    /** Redraws the view a second later, once per view at a time, if the viewer still has it open. */
    private void tickLater(com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView view, Player viewer) {
        // add returns false when a redraw is already pending for this view.
        if (!ticking.add(view))
            return;
        shop.getScheduler().runSync(viewer, () -> {
            // Removed before the check, so the next render can queue another redraw even if this
            // one is skipped.
            ticking.remove(view);
            // Redraws only if the viewer is online and the top inventory's holder is this very
            // view. A closed or replaced menu is left alone.
            if (viewer.isOnline() && viewer.getOpenInventory().getTopInventory().getHolder() == view)
                view.updateView();
        }, 20);
    }

    /** Renders the item on sale today for this shop, or leaves the slot empty when there is none that suits the reader. */
    private boolean renderDeal(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration button, Player viewer) {
        com.norsavo.phoenixshop.facades.Promotions promotions = shop.getShopFacade().getPromotions();
        ShopItem item = promotions == null ? null : promotions.dealOf(model);
        // Any failed condition returns false without drawing: no promotions, no deal, no button,
        // not buyable, a category closed to the viewer, or not usable. Returning false also stops
        // the countdown redraw.
        if (button == null || item == null || !shop.getShopFacade().isBuyable(model, item) || !shop.getShopFacade().isOpenTo(viewer, model.getCategoryOf(item)) || !shop.getShopFacade().isUsable(model, item))
            return false;
        // A click opens a transaction menu for the deal item, with this menu passed along.
        render(context, button, null, null, ctx -> new TransactionMenu(shop, model, item, true, this).open(ctx.getViewer()),
                "%deal_item%", Text.color(itemName(item)),
                "%deal_discount%", Amounts.format(promotions.dealDiscount()),
                "%deal_price%", shop.getShopFacade().display(viewer, model, item, item.getBuyPrice(), true),
                "%deal_base%", money(item, item.getBuyPrice()),
                "%deal_ends%", Translations.duration(Math.max(1000, promotions.dealEndsIn(model))));
        // Tells onRender to queue a redraw.
        return true;
    }

}
