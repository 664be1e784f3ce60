package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.facades.TransactionResult;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.cryptomorin.xseries.XItemFlag;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Browses one {@link Category} of a {@link Shop}: its enabled sub-categories
 * first, then its items, paged through the slots configured in
 * {@link CategoryMenuConfiguration}.
 *
 * <p>Page changes play the shop's or the category's next/previous page
 * actions, subscribed once per view.
 */
public class CategoryMenu extends ShopLayout<CategoryMenuConfiguration> {
    /**
     * Metadata key marking that the page sound callbacks were already
     * subscribed on a view.
     */
    private static final String PAGE_SOUNDS = "shop-page-sounds";

    /**
     * An empty cell of the grid, left before an item pinned further on.
     */
    private static final Object GAP = new Object();

    /**
     * The category and shop names, raw, colored and stripped. Rebuilt when
     * either name changes (see {@link #names()}).
     */
    private volatile String[] names;

    private final Category category;

    public CategoryMenu(PhoenixShop shop, Shop model, Category category, ContainerLayout parent) {
        super(shop, model, shop.getShopMenus().category(model, category), parent);
        this.category = category;
    }

    @Override
    public void onPrepare(ContainerView container) {
        addComponent(container, new ItemsList());

        // Subscribing only when the metadata is absent keeps repeated prepares of one view from
        // stacking duplicate page sounds.
        container.computeMetadataIfAbsent(PAGE_SOUNDS, () -> {
            container.getEventBus().subscribe(
                    "next-page",
                    ctx -> this.shop.getTransactionFacade().cue(container.getViewer(), this.model, this.category,
                            Category::getNextPageActions, this.model.getNextPageActions()));
            container.getEventBus().subscribe(
                    "previous-page",
                    ctx -> this.shop.getTransactionFacade().cue(container.getViewer(), this.model, this.category,
                            Category::getPreviousPageActions, this.model.getPreviousPageActions()));
            // The stored value only marks that the subscription is done.
            return true;
        });
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        // Indices 0 and 1 hold the raw names used for change detection; placeholders read the
        // colored and stripped forms from 2 to 5.
        String[] names = names();

        return new Object[]{
                "%category_colored%", names[2],
                "%category%", names[3],
                "%shop_colored%", names[4],
                "%shop%", names[5],
                "%player%", viewer.getName()
        };
    }

    /**
     * Category and shop names are read from the live instances, so the cache
     * is invalidated when either one changes.
     */
    private String[] names() {
        String categoryName = this.category.getDisplayName();
        String shopName = this.model.getDisplayName();

        String[] known = this.names;
        // The array is read once into a local, so a concurrent rebuild cannot mix names from two
        // different states.
        if (known != null && Objects.equals(known[0], categoryName) && Objects.equals(known[1], shopName)) {
            return known;
        }

        String[] fresh = {
                categoryName,
                shopName,
                Text.color(categoryName),
                Text.strip(categoryName),
                Text.color(shopName),
                Text.strip(shopName)
        };
        // A race may build the array twice, but each array is complete before being published
        // through the volatile field.
        this.names = fresh;
        return fresh;
    }

    /** The form of the category is built by the shared builder. */
    @Override
    protected boolean openForm(Player viewer) {
        return BedrockForms.category(this, viewer);
    }

    protected List<String> formNotes(Player viewer) {
        return new ArrayList<>();
    }


    /**
     * The category this menu shows.
     */
    Category category() {
        return this.category;
    }

    /**
     * Builds the menu chain for a category and everything above it, so that
     * back buttons walk up the hierarchy until reaching the shop.
     */
    public static CategoryMenu chain(PhoenixShop shop, Shop model, Category category) {
        List<Category> path = new ArrayList<>();

        // Walks up to the root, stopping if a parent repeats
        for (Category step = category; step != null && !path.contains(step); step = model.getParent(step)) {
            path.add(step);
        }

        // The shop menu is the top of every chain, so the last back button leads to the shop.
        ContainerLayout previous = new ShopMenu(shop, model);
        CategoryMenu current = null;

        // Built from the root down, each menu closing over the one above it
        for (int i = path.size() - 1; i >= 0; i--) {
            current = new CategoryMenu(shop, model, path.get(i), previous);
            previous = current;
        }

        // Returns the menu of the requested category, null only when the category itself is null.
        return current;
    }

    /**
     * The sub-categories this menu lists for a viewer: every enabled child
     * when locked categories are shown, otherwise only the ones the viewer
     * may open.
     */
    public List<Category> children(Player viewer) {
        boolean hideLocked = this.shop.getSettingsFile().isHidingLockedCategories();

        List<Category> children = new ArrayList<>();

        for (Category child : this.model.getChildren(this.category)) {
            if (!child.isEnabled()) continue;
            // A locked child is dropped only when hiding is enabled; otherwise it is listed and
            // refused when opened.
            if (hideLocked && !this.shop.getShopFacade().isOpenTo(viewer, child)) continue;
            children.add(child);
        }

        return children;
    }

    /**
     * The template a sub-category button is themed by, resolved from the
     * shop's main menu rather than from this menu.
     */
    ContainerItemsConfiguration.NonSlotItemConfiguration childTemplate() {
        return this.shop.getShopMenus().main(this.model).getCategoryItem();
    }

    /**
     * Enters a sub-category, themed by the sub-category template.
     */
    void enter(Player viewer, Category child) {
        enter(viewer, child, childTemplate());
    }

    /**
     * The blended contents of the category: sub-categories first, the items
     * after them, each pinned item at the page and slot it is pinned to, and
     * empty cells up to the end of the last pinned item's row.
     */
    private List<Object> entries(Player viewer) {
        List<Object> flowing = new ArrayList<>(children(viewer));
        int[] slots = config().getPagination().getSlots().asArray().clone();
        Arrays.sort(slots);
        Map<Integer, ShopItem> pinned = new HashMap<>();
        for (ShopItem item : items()) {
            int rank = item.isPinned() && item.getPage() >= 1 ? Arrays.binarySearch(slots, item.getSlot()) : -1;
            // A pin to a slot the menu does not list, or to a cell already taken, flows instead.
            if (rank < 0 || pinned.putIfAbsent((item.getPage() - 1) * slots.length + rank, item) != null) {
                flowing.add(item);
            }
        }
        if (pinned.isEmpty()) return flowing;

        int last = rowEnd(slots, Collections.max(pinned.keySet()));
        List<Object> entries = new ArrayList<>();
        int next = 0;
        for (int position = 0; position <= last || next < flowing.size(); position++) {
            ShopItem at = pinned.get(position);
            entries.add(at != null ? at : next < flowing.size() ? flowing.get(next++) : GAP);
        }
        return entries;
    }

    /**
     * The position of the last slot of the row holding the given position: the run of
     * consecutive slots within one inventory row.
     */
    private static int rowEnd(int[] slots, int position) {
        int rank = position % slots.length;
        while (rank + 1 < slots.length && slots[rank + 1] == slots[rank] + 1 && slots[rank + 1] % 9 != 0) {
            rank++;
        }
        return position - position % slots.length + rank;
    }


    /**
     * A category the viewer may not open is not opened at all.
     */
    @Override
    public void open(Player viewer) {
        // The check runs on every open, including reopening after a purchase, so a viewer who
        // loses access is sent the denial cue and refusal instead of the menu.
        if (!this.shop.getShopFacade().isOpenTo(viewer, this.category)) {
            this.shop.getTransactionFacade().deny(viewer, this.model);
            this.shop.getShopFacade().refuseOpen(this.category, viewer);
            return;
        }

        super.open(viewer);
    }


    /**
     * An item is buyable here only when both the item and the category
     * allow buying.
     */
    boolean isBuyable(ShopItem item) {
        return item.isBuyable() && this.category.isBuying();
    }

    /**
     * See {@link #isBuyable(ShopItem)}.
     */
    boolean isSellable(ShopItem item) {
        return item.isSellable() && this.category.isSelling();
    }

    /**
     * Whether this category direction is closed, sending the viewer the
     * matching message and denial cue.
     */
    private boolean refuseClosed(Player viewer, ShopItem item, boolean buying) {
        if (buying ? this.category.isBuying() : this.category.isSelling()) return false;

        this.shop.getTransactionFacade().deny(viewer, this.model, item);
        viewer.sendMessage(Translations.t(buying ? "category-no-buying" : "category-no-selling",
                "%item%", itemName(item),
                "%category%", Text.color(this.category.getDisplayName())));
        return true;
    }

    /**
     * Keyed by the shop and category identifiers rather than by display names.
     */
    @Override
    protected String visitKey() {
        return CategoryVisits.key(this.model.getIdentifier(), this.category.getIdentifier());
    }

    /**
     * Entering the category runs the category's open actions.
     */
    @Override
    protected void arrived(Player viewer) {
        run(this.category.getOpenActions(), viewer);
    }

    @Override
    protected Runnable departure(Player viewer) {
        return () -> run(this.category.getCloseActions(), viewer);
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);

        render(context, config().getBackItem(), null, null, ctx -> back(ctx.getViewer()));
    }

    /**
     * The materials configured to show up in this category: enabled, and
     * usable in the shop's current mode.
     */
    List<ShopItem> items() {
        return this.category.getItems().stream()
                .filter(item -> item.isEnabled() && this.shop.getShopFacade().isUsable(this.model, item))
                // A material is offered only while it is on its shelf
                .filter(item -> this.shop.getShopFacade().isOnShelf(this.model, item))
                .collect(Collectors.toList());
    }

    /**
     * Opens the single-purchase menu for an item, guarding that the chosen
     * direction is actually configured.
     */
    void open(Player viewer, ShopItem item, boolean buying) {
        // The category direction is checked before the item's own flag, so a closed category
        // reports its own message.
        if (refuseClosed(viewer, item, buying)) return;

        if (buying ? !item.isBuyable() : !item.isSellable()) {
            this.shop.getTransactionFacade().deny(viewer, this.model, item);
            viewer.sendMessage(Translations.t(buying ? "cannot-buy" : "cannot-sell", "%item%", itemName(item)));
            return;
        }

        new TransactionMenu(this.shop, this.model, item, buying, this).open(viewer);
    }

    /**
     * Runs an instant quantity action.
     *
     * <p>Buy a Stack buys one stack's worth of lots, capped by the item's buy
     * limit; Sell All sells every held lot in one transaction; any other
     * action buys one lot or sells the minimum sell lots.</p>
     *
     * @param action an instant action
     */
    public void instant(Player viewer, ShopItem item, ItemClick action) {
        boolean buying = action.isBuying();

        if (refuseClosed(viewer, item, buying)) return;

        if (buying ? !item.isBuyable() : !item.isSellable()) {
            this.shop.getTransactionFacade().deny(viewer, this.model, item);
            viewer.sendMessage(Translations.t(buying ? "cannot-buy" : "cannot-sell", "%item%", itemName(item)));
            return;
        }

        // Units in one lot of the item
        int size = item.getLot(buying);

        int lots;
        switch (action) {
            case BUY_STACK: {
                // One stack's worth of lots, clamped to the item's buy limit
                lots = item.capBuyLots(Math.max(1, item.build().getMaxStackSize() / size));
                break;
            }
            case SELL_ALL: {
                if (!Permissions.SELL_ALL.has(viewer)) {
                    this.shop.getTransactionFacade().deny(viewer, this.model, item);
                    viewer.sendMessage(Translations.t("no-permission", "%permission%", Permissions.SELL_ALL.getPermission()));
                    return;
                }
                // Held units are divided by the lot size and any remainder under one lot stays
                // with the player; with 70 units in lots of 16, 4 lots are sold and 6 units
                // remain.
                lots = this.shop.getTransactionFacade().held(viewer, item, true) / size;
                break;
            }
            default: lots = buying ? 1 : item.getMinSellLots(); break;
        }

        // Zero lots can come from Sell All with nothing held, or from a cap or minimum of zero;
        // each is refused with the no-items message.
        if (lots <= 0) {
            this.shop.getTransactionFacade().deny(viewer, this.model, item);
            viewer.sendMessage(Translations.t("no-items-to-sell", "%item%", itemName(item)));
            return;
        }

        // Unlike the quantity menu, this call passes no trailing flag to the confirmation.
        if (buying && confirmFirst(viewer, item, lots, () -> {
            this.shop.getTransactionFacade().report(viewer, this.model, item,
                    this.shop.getTransactionFacade().buy(viewer, this.model, item, lots, true), true);
            open(viewer);
        })) {
            return;
        }
        if (!buying && confirmSale(viewer, item, lots, () -> {
            this.shop.getTransactionFacade().report(viewer, this.model, item,
                    this.shop.getTransactionFacade().sell(viewer, this.model, item, lots, true), false);
            open(viewer);
        })) {
            return;
        }

        TransactionResult result = buying ? this.shop.getTransactionFacade().buy(viewer, this.model, item, lots, true)
                : this.shop.getTransactionFacade().sell(viewer, this.model, item, lots, true);

        this.shop.getTransactionFacade().report(viewer, this.model, item, result, buying);
    }


    /**
     * Assembles the lore of an item's button in this category: the item's
     * own lore first, then the buy, sell and stock lines, and the click
     * hints last.
     */
    private List<String> lore(ShopItem item, Player viewer) {
        CategoryMenuConfiguration config = config();
        int left = this.shop.getShopFacade().stockOf(this.model, item);

        // %buy_price% and %sell_price% are the displayed prices;
        // the *_base variants are the configured prices
        Object[] extra = {
                "%buy_price%", this.shop.getShopFacade().display(viewer, this.model, item, item.getBuyPrice(), true),
                "%sell_price%", this.shop.getShopFacade().display(viewer, this.model, item, item.getSellPrice(), false),
                "%buy_price_base%", money(item, item.getBuyPrice(), true),
                "%sell_price_base%", money(item, item.getSellPrice()),
                // -1 adds no stock lines
                "%stock%", left,
                "%deal%", this.shop.getShopFacade().dealBadge(this.model, item),
                "%hot%", this.shop.getShopFacade().hotBadge(this.model, item),
                "%sale%", this.shop.getShopFacade().saleBadge(this.category),
                "%item_colored%", Text.color(itemName(item)),
                "%item%", Text.strip(itemName(item))
        };

        List<String> info = new ArrayList<>();
        Object[] own = placeholders(viewer);

        // Buy and sell lines follow the combined item and category rules, so a category closed to
        // buying hides buy prices.
        if (isBuyable(item)) info.addAll(fillWith(config.getBuyLore(), own, extra));
        if (isSellable(item)) info.addAll(fillWith(config.getSellLore(), own, extra));
        // A stock of -1 means no stock lines are added.
        if (left != -1) info.addAll(fillWith(config.getStockLore(), own, extra));

        // At most one hint per action, and none for an unavailable action
        List<String> hints = new ArrayList<>();
        Set<ItemClick> hinted = EnumSet.noneOf(ItemClick.class);
        for (Map.Entry<String, ItemClick> mapping : ItemClick.mappings(this.shop, this.category).entrySet()) {
            ItemClick action = mapping.getValue();
            // Several clicks can map to one action; the EnumSet keeps only the first mapping's
            // hint for it.
            if (action == ItemClick.NONE || !action.isAvailable() || !hinted.add(action)) continue;
            // The hint follows its direction: clicking cannot buy an
            // item that is not buyable
            if (!(action.isBuying() ? isBuyable(item) : isSellable(item))) continue;
            // An empty hint template turns hints off entirely.
            if (config.getHint() == null || config.getHint().isEmpty()) continue;

            hints.add(fillWith(config.getHint(), own,
                    "%click%", Translations.t("click-mappings.clicks."
                            + mapping.getKey().toLowerCase(Locale.ROOT).replace('_', '-'))[0],
                    "%action%", Translations.t("click-mappings.actions."
                            + action.name().toLowerCase(Locale.ROOT).replace('_', '-'))[0]));
        }

        List<String> lore = loreOf(item.build());

        // A blank separator is only inserted between two non-empty sections.
        if (!lore.isEmpty() && !info.isEmpty()) lore.add("");
        lore.addAll(info);
        if (!lore.isEmpty() && !hints.isEmpty()) lore.add("");
        lore.addAll(hints);
        return lore;
    }


    /**
     * Lays sub-categories first and, after them, the category's items,
     * sharing the pagination slots configured on the menu.
     */
    private class ItemsList extends SimplePaginatedList<Object> {
        ItemsList() {
            // Entries are recomputed per viewer, since the visible sub-categories depend on each
            // viewer's access.
            super(config().getPagination().getSlots(), paging(config().getPagination()), view -> entries(view.getViewer()));

            ContainerItemsConfiguration.NonSlotItemConfiguration fallback = config().getPagination().getFillItem();
            if (fallback != null) {
                setFallbackItem(context -> fill(new VirtualItem(), fallback));
            }

            setOnItemRender((context, index, virtual, entry) -> {
                if (entry == GAP) {
                    // An empty cell shows what the slots after the last entry show.
                    if (fallback == null) virtual.withMaterial(Material.AIR);
                    else fill(virtual, fallback);
                } else if (entry instanceof Category) {
                    // A sub-category's button shows the category's own icon
                    Category child = (Category) entry;
                    // The icon comes from the child's configuration and is then themed by the main
                    // menu's category template.
                    categoryIcon(virtual.withItem(child.getIcon().parseItem()), context.getViewer(), child, childTemplate());
                } else {
                    ShopItem item = (ShopItem) entry;
                    virtual.withItem(item.build())
                            .withLore(lore(item, context.getViewer()))
                            .withFlag(XItemFlag.HIDE_ATTRIBUTES.get());
                }
            });

            setOnItemClick((context, index, entry) -> {
                if (entry == GAP) return;
                if (entry instanceof Category) {
                    enter(context.getViewer(), (Category) entry);
                    return;
                }

                ShopItem item = (ShopItem) entry;
                // The action is resolved per click from the shop and category mappings.
                ItemClick action = ItemClick.of(shop, category, context.getClick());

                // NONE does nothing
                if (action == ItemClick.NONE) return;

                // An external action is left to its registered handler
                if (action.isExternal()) {
                    // An external action with no registered handler is ignored.
                    ItemClick.Handler handler = action.handler();
                    if (handler != null) {
                        handler.handle(context.getViewer(), model, item, CategoryMenu.this);
                    }
                    return;
                }

                if (!action.isInstant()) {
                    // Plays the click actions before opening the transaction menu
                    shop.getTransactionFacade().cue(context.getViewer(), model, category,
                            Category::getClickActions, model.getClickActions(), "%item%", itemName(item));

                    open(context.getViewer(), item, action.isBuying());
                    return;
                }

                instant(context.getViewer(), item, action);
                // Only instant actions redraw here; the other paths leave this menu or open
                // another one.
                context.getContainerView().updateView();
            });
        }

        private VirtualItem fill(VirtualItem virtual, ContainerItemsConfiguration.NonSlotItemConfiguration fallback) {
            return virtual.withItem(fallback.getMaterial())
                    .withDisplayName(fallback.getDisplayName() != null && !fallback.getDisplayName().isEmpty() ? Text.color(fallback.getDisplayName()) : "§r");
        }
    }
}
