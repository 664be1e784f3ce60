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
import org.bukkit.inventory.ItemFlag;

/**
 * A single category's page. It renders the subcategories together with the pinned and flowing items
 * and performs the trades (opening the amount selector or transacting instantly). Its parent is
 * either the shop front page or the parent category's menu, wired by {@link #chain}, so going back
 * from a deep category walks up the nested subcategories.
 */
public class CategoryMenu extends ShopLayout<CategoryMenuConfiguration> {

    private static final String PAGE_SOUNDS = "shop-page-sounds";
    /**
     * Marks an empty cell of the gap-filled grid, distinct from the shared pagination fill item.
     */
    private static final Object GAP = new Object();

    private final Category category;
    /**
     * The category and shop names last used to expand this menu's placeholders, so a render reuses
     * the stripped/coloured forms instead of re-computing them.
     */
    private volatile String[] names;

    /**
     * @param shop     the owning plugin
     * @param model    the shop this category belongs to
     * @param category the category this menu shows
     * @param parent   the menu to return to — the shop front page, or the parent category's menu
     */
    public CategoryMenu(PhoenixShop shop, Shop model, Category category, ContainerLayout parent) {
        super(shop, model, shop.getShopMenus().category(model, category), parent);
        this.category = category;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new ItemsList());
        // computeMetadataIfAbsent makes the page-sound subscriptions happen once per view. Without
        // it, a second onPrepare on the same view would subscribe again and run the next/previous
        // actions twice per page turn.
        view.computeMetadataIfAbsent(PAGE_SOUNDS, () -> {
            view.getEventBus().subscribe("next-page",
                    event -> shop.getTransactionFacade().cue(view.getViewer(), model, category,
                            Category::getNextPageActions, model.getNextPageActions()));
            view.getEventBus().subscribe("previous-page",
                    event -> shop.getTransactionFacade().cue(view.getViewer(), model, category,
                            Category::getPreviousPageActions, model.getPreviousPageActions()));
            return true;
        });
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        // The indices 2 to 5 map to the coloured and stripped forms documented on names().
        String[] names = names();
        return new Object[]{
                "%category_colored%", names[2],
                "%category%", names[3],
                "%shop_colored%", names[4],
                "%shop%", names[5],
                "%player%", viewer.getName() // the raw name, not Bukkit's possibly-coloured display name
        };
    }

    /**
     * The raw, coloured, and stripped forms of this category's and its shop's names:
     * {@code [category, shop, category_colored, category, shop_colored, shop]}. The cached array is
     * reused as long as both raw names are unchanged.
     */
    private String[] names() {
        String categoryName = category.getDisplayName();
        String shopName = model.getDisplayName();
        String[] known = names;
        // The array is read once into a local. Concurrent renders therefore compare against and
        // return one consistent snapshot, while another render may replace names with a fresh
        // array.
        if (known != null
                && Objects.equals(known[0], categoryName) && Objects.equals(known[1], shopName)) {
            return known;
        }
        // Index layout: 0 and 1 are the raw category and shop names, used only as cache keys. 2 to
        // 5 are the coloured and stripped forms that placeholders() reads.
        String[] fresh = {categoryName, shopName,
                Text.color(categoryName),
                Text.strip(categoryName),
                Text.color(shopName),
                Text.strip(shopName)};
        return names = fresh;
    }

    /**
     * Sends the configured Bedrock form.
     */
    @Override
    protected boolean openForm(Player viewer) {
        return BedrockForms.category(this, viewer);
    }

    /**
     * Notes shown in the form; none by default.
     */
    protected List<String> formNotes(Player viewer) {
        return new ArrayList<>();
    }

    Category category() {
        return category;
    }

    /**
     * Builds the menu path from the shop front page down to {@code category} and returns the
     * deepest {@link CategoryMenu}; the caller opens the player on it. Returns {@code null} when
     * {@code category} is {@code null}.
     */
    public static CategoryMenu chain(PhoenixShop shop, Shop model, Category category) {
        // category → parent → … → root, childmost first. A guard against a cyclic parent reference.
        List<Category> path = new ArrayList<>();
        // path.contains stops the walk at the first repeated category, so a parent cycle ends the
        // path instead of looping forever. A null category leaves path empty, and chain then
        // returns null.
        for (Category step = category; step != null && !path.contains(step); step = model.getParent(step)) {
            path.add(step);
        }
        // Build root-most first so each menu is created with its parent already in hand.
        ContainerLayout previous = new ShopMenu(shop, model);
        CategoryMenu menu = null;
        for (int index = path.size() - 1; index >= 0; index--) {
            menu = new CategoryMenu(shop, model, path.get(index), previous);
            previous = menu;
        }
        return menu;
    }

    /**
     * The enabled subcategories of this category that {@code viewer} may see.
     *
     * @param viewer whose view is being built
     */
    public List<Category> children(Player viewer) {
        // Hiding filters against the specific viewer, so this view varies per player and caches nothing.
        boolean hideLocked = shop.getSettingsFile().isHidingLockedCategories();
        List<Category> children = new ArrayList<>();
        for (Category child : model.getChildren(category)) {
            if (child.isEnabled() && (!hideLocked || shop.getShopFacade().isOpenTo(viewer, child))) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * The template for subcategory icons — the main menu's configured {@code category-item}, the
     * same one the shop front page uses to place categories.
     */
    ContainerItemsConfiguration.NonSlotItemConfiguration childTemplate() {
        return shop.getShopMenus().main(model).getCategoryItem();
    }

    /**
     * Enters the given subcategory using the subcategory icon template.
     *
     * @param viewer   the player navigating
     * @param category the subcategory to enter
     */
    void enter(Player viewer, Category category) {
        enter(viewer, category, childTemplate());
    }

    /**
     * The cells laid out in order — subcategories and items flowing, pinned items fixed at their
     * configured page and slot, GAP holes filling the rest up to the end of the last pinned row —
     * which the paginated-list component then slices into pages.
     *
     * @param viewer whose access is checked
     */
    private List<Object> entries(Player viewer) {
        List<Object> flowing = new ArrayList<>(children(viewer));
        int[] slots = config().getPagination().getSlots().asArray().clone();
        Map<Integer, ShopItem> pinned = new HashMap<>();
        // The slots are sorted on a clone so that binarySearch works and ranks follow slot order.
        // The configured array itself is never reordered.
        Arrays.sort(slots);
        for (ShopItem item : items()) {
            int rank = item.isPinned() && item.getPage() >= 1
                    ? Arrays.binarySearch(slots, item.getSlot())
                    : -1;
            // An item goes back into the flowing list when it is not pinned, when its page is
            // below 1, when its slot is not among the configured slots (binarySearch returns a
            // negative rank), or when an earlier item already took the same key. So if two items
            // are pinned to one cell, the first in items() order wins and the second flows.
            if (rank < 0 || pinned.putIfAbsent((item.getPage() - 1) * slots.length + rank, item) != null) {
                flowing.add(item);
            }
        }
        if (pinned.isEmpty()) {
            return flowing;
        }
        // Pinned key = (page - 1) * slots.length + rank. With 28 sorted slots, an item pinned to
        // page 2 at the slot of rank 3 gets key 31. The grid is then extended to the end of the
        // highest key's row, so a pinned item never shares its row with cells that would otherwise
        // shift past it.
        int last = rowEnd(slots, Collections.max(pinned.keySet()));
        // The capacity is only a sizing hint. The list can grow past it, because flowing entries
        // displaced by pinned ones spill beyond max(last + 1, flowing.size()).
        List<Object> entries = new ArrayList<>(Math.max(last + 1, flowing.size()));
        int next = 0;
        // The loop runs until both the last pinned row is filled and every flowing entry is
        // placed. Pinned keys win their position, flowing entries fill the free positions in
        // order, and GAP fills positions left over once flowing runs out before the last pinned
        // row.
        for (int position = 0; position <= last || next < flowing.size(); position++) {
            ShopItem at = pinned.get(position);
            if (at != null) {
                entries.add(at);
            } else if (next < flowing.size()) {
                entries.add(flowing.get(next++));
            } else {
                entries.add(GAP);
            }
        }
        return entries;
    }

    /**
     * The position of the last slot in {@code position}'s row — the run of consecutive configured
     * slots that stays within one inventory row of 9.
     */
    private static int rowEnd(int[] slots, int position) {
        // This works on the rank within one page. For example, with slots
        // {10,11,12,13,14,15,16,19,...}, a position of rank 2 walks up to rank 6 (slot 16),
        // because 19 is not 16 + 1. The run also stops before any slot that is a multiple of 9,
        // since that slot starts a new inventory row.
        int rank = position % slots.length;
        while (rank + 1 < slots.length
                && slots[rank + 1] == slots[rank] + 1 && slots[rank + 1] % 9 != 0) {
            rank++;
        }
        // Keeps the page offset of position and replaces its rank with the row's last rank. For
        // example, with 28 slots, position 31 (rank 3) becomes 28 + 6 = 34.
        return position - position % slots.length + rank;
    }

    @Override
    public void open(Player viewer) {
        // A viewer the category is closed to gets the deny actions and the refusal, and super.open
        // is never reached.
        if (!shop.getShopFacade().isOpenTo(viewer, category)) {
            shop.getTransactionFacade().deny(viewer, model);  // category closed to this viewer
            shop.getShopFacade().refuseOpen(category, viewer);
            return;
        }
        super.open(viewer);
    }

    /**
     * {@code false} for an item in a category that sells nothing to the player, even if it would be
     * buyable on its own.
     */
    boolean isBuyable(ShopItem item) {
        return item.isBuyable() && category.isBuying();
    }

    /**
     * {@code false} for an item in a category that buys nothing from the player, even if it would be
     * sellable on its own.
     */
    boolean isSellable(ShopItem item) {
        return item.isSellable() && category.isSelling();
    }

    /**
     * Refuses a trade in a category disabled for its direction — {@code category-no-buying} or
     * {@code category-no-selling}.
     *
     * @param viewer the player attempting the trade
     * @param item   the item whose trade was attempted
     * @param buying whether the attempt was a purchase
     * @return whether the trade was refused
     */
    private boolean refuseClosed(Player viewer, ShopItem item, boolean buying) {
        if (buying ? category.isBuying() : category.isSelling()) {
            return false;
        }
        shop.getTransactionFacade().deny(viewer, model, item);
        viewer.sendMessage(Translations.t(buying ? "category-no-buying" : "category-no-selling",
                "%item%", itemName(item), "%category%", Text.color(category.getDisplayName())));
        return true;
    }

    @Override
    protected String visitKey() {
        return CategoryVisits.key(model.getIdentifier(), category.getIdentifier());
    }

    @Override
    protected void arrived(Player viewer) {
        run(category.getOpenActions(), viewer);
    }

    @Override
    protected Runnable departure(Player viewer) {
        return () -> run(category.getCloseActions(), viewer);
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        render(context, config().getBackItem(), null, null, ctx -> back(ctx.getViewer()));
    }

    /**
     * The items of this category to show, in order: enabled, usable in this shop, and currently on
     * the shelf.
     */
    List<ShopItem> items() {
        return category.getItems().stream()
                .filter(ShopItem::isEnabled)
                .filter(item -> shop.getShopFacade().isUsable(model, item))
                .filter(item -> shop.getShopFacade().isOnShelf(model, item))
                .collect(Collectors.toList());
    }

    /**
     * Opens the transaction screen for a buy or sell click, unless the category or the item does not
     * allow that direction.
     *
     * @param viewer the player
     * @param item   the item
     * @param buying {@code true} for a buy click, {@code false} for a sell click
     */
    void open(Player viewer, ShopItem item, boolean buying) {
        // The category's direction is checked before the item's own. A closed category therefore
        // gets the category message even when the item also refuses that direction.
        if (refuseClosed(viewer, item, buying)) {
            return;
        }
        if (buying ? !item.isBuyable() : !item.isSellable()) {
            shop.getTransactionFacade().deny(viewer, model, item);
            viewer.sendMessage(Translations.t(buying ? "cannot-buy" : "cannot-sell", "%item%", itemName(item)));
            return;
        }
        new TransactionMenu(shop, model, item, buying, this).open(viewer);
    }

    /**
     * Performs an instant trade for the click action, skipping the amount screen.
     *
     * @param viewer the player
     * @param item   the item
     * @param action the click action, e.g. {@link ItemClick#BUY_STACK} or {@link ItemClick#SELL_ALL}
     */
    public void instant(Player viewer, ShopItem item, ItemClick action) {
        boolean buying = action.isBuying();
        if (refuseClosed(viewer, item, buying)) {
            return;
        }
        if (buying ? !item.isBuyable() : !item.isSellable()) {
            shop.getTransactionFacade().deny(viewer, model, item);
            viewer.sendMessage(Translations.t(buying ? "cannot-buy" : "cannot-sell", "%item%", itemName(item)));
            return;
        }
        int size = item.getLot(buying);
        int lots;
        switch (action) {
            case BUY_STACK:
                // As many lots as make up one stack, at least one, capped by the item.
                lots = item.capBuyLots(Math.max(1, item.build().getMaxStackSize() / size));
                break;
            case SELL_ALL:
                // SELL_ALL needs its own permission; it sells every whole lot the player holds.
                if (!Permissions.SELL_ALL.has(viewer)) {
                    shop.getTransactionFacade().deny(viewer, model, item);
                    viewer.sendMessage(Translations.t("no-permission", "%permission%",
                            Permissions.SELL_ALL.getPermission()));
                    return;
                }
                // Integer division drops a partial lot. Holding 37 with a lot of 16 sells 2 lots,
                // and holding fewer than one lot gives 0, which the check below refuses.
                lots = shop.getTransactionFacade().held(viewer, item, true) / size;
                break;
            default:
                lots = buying ? 1 : item.getMinSellLots();
                break;
        }
        // Every route to zero or fewer lots is reported with the no-items-to-sell message,
        // including a buy whose cap returned 0.
        if (lots <= 0) {
            shop.getTransactionFacade().deny(viewer, model, item);
            viewer.sendMessage(Translations.t("no-items-to-sell", "%item%", itemName(item)));
            return;
        }
        // A buy may ask for confirmation first; once confirmed it is reported and the menu reopens.
        if (buying && confirmFirst(viewer, item, lots, () -> {
            shop.getTransactionFacade().report(viewer, model, item,
                    shop.getTransactionFacade().buy(viewer, model, item, lots, true), true);
            open(viewer);
        })) {
            return;
        }
        TransactionResult result = buying
                ? shop.getTransactionFacade().buy(viewer, model, item, lots, true)
                : shop.getTransactionFacade().sell(viewer, model, item, lots, true);
        shop.getTransactionFacade().report(viewer, model, item, result, buying);
    }

    /**
     * The lore lines for {@code item} — placeholders expanded, click hints resolved.
     *
     * @param item   the item
     * @param viewer the player the prices are displayed for
     */
    private List<String> lore(ShopItem item, Player viewer) {
        CategoryMenuConfiguration config = config();
        int left = shop.getShopFacade().stockOf(model, item);
        Object[] extra = {
                "%buy_price%", shop.getShopFacade().display(viewer, model, item, item.getBuyPrice(), true),
                "%sell_price%", shop.getShopFacade().display(viewer, model, item, item.getSellPrice(), false),
                "%buy_price_base%", money(item, item.getBuyPrice(), true),
                "%sell_price_base%", money(item, item.getSellPrice()),
                "%stock%", left,
                "%deal%", "",
                "%hot%", "",
                "%sale%", shop.getShopFacade().saleBadge(category),
                "%item_colored%", Text.color(itemName(item)),
                "%item%", Text.strip(itemName(item))
        };
        // Buy lore only for buyable items, sell lore only for sellable ones, stock lore only when stock is tracked.
        List<String> info = new ArrayList<>();
        Object[] own = placeholders(viewer);
        if (isBuyable(item)) {
            info.addAll(placeholderApi(viewer, fillWith(config.getBuyLore(), own, extra)));
        }
        if (isSellable(item)) {
            info.addAll(placeholderApi(viewer, fillWith(config.getSellLore(), own, extra)));
        }
        // A stock of -1 means stock is not tracked, so no stock lore is added.
        if (left != -1) {
            info.addAll(placeholderApi(viewer, fillWith(config.getStockLore(), own, extra)));
        }
        // One hint line per distinct mapped action that is available, permitted for the viewer and
        // matches a direction the item can be traded in.
        List<String> hints = new ArrayList<>();
        Set<ItemClick> hinted = EnumSet.noneOf(ItemClick.class);
        for (Map.Entry<String, ItemClick> mapping : ItemClick.mappings(shop, category).entrySet()) {
            ItemClick action = mapping.getValue();
            // hinted.add is placed after the availability and permission checks. An action that is
            // first skipped for those reasons can still be hinted through a later key, while a
            // second key mapped to an already hinted action is dropped.
            if (action == ItemClick.NONE || !action.isAvailable() || !action.isPermitted(viewer)
                    || !hinted.add(action)
                    || (action.isBuying() ? !isBuyable(item) : !isSellable(item))
                    || config.getHint() == null || config.getHint().isEmpty()) {
                continue;
            }
            hints.add(placeholderApi(viewer, fillWith(config.getHint(), own,
                    "%click%", Translations.t("click-mappings.clicks."
                            + mapping.getKey().toLowerCase(Locale.ROOT).replace('_', '-'))[0],
                    "%action%", Translations.t("click-mappings.actions."
                            + action.name().toLowerCase(Locale.ROOT).replace('_', '-'))[0])));
        }
        // A blank line separates the item's own lore from the trade info, and another the
        // trade info from the click hints; neither is added next to an empty part.
        List<String> lore = loreOf(item.build());
        // The separators are added only between non-empty parts. An item with no own lore starts
        // directly with the trade info, and there is no trailing blank line.
        if (!lore.isEmpty() && !info.isEmpty()) {
            lore.add("");
        }
        lore.addAll(info);
        if (!lore.isEmpty() && !hints.isEmpty()) {
            lore.add("");
        }
        lore.addAll(hints);
        return lore;
    }

    /**
     * The category page's paginated cells: subcategory icons, item buttons, and empty GAP cells.
     */
    private class ItemsList extends SimplePaginatedList<Object> {

        ItemsList() {
            super(CategoryMenu.this.config().getPagination().getSlots(),
                    ShopLayout.paging(CategoryMenu.this.config().getPagination()),
                    view -> CategoryMenu.this.entries(view.getViewer()));
            ContainerItemsConfiguration.NonSlotItemConfiguration fallback =
                    CategoryMenu.this.config().getPagination().getFillItem();
            if (fallback != null) {
                setFallbackItem(context -> fill(new VirtualItem(), fallback));
            }
            setOnItemRender((context, index, virtual, entry) -> {
                // GAP cells become air when no fill item is configured, so they show as empty
                // slots rather than the pagination fill.
                if (entry == GAP) {
                    if (fallback == null) {
                        virtual.withMaterial(Material.AIR);
                    } else {
                        fill(virtual, fallback);
                    }
                } else if (entry instanceof Category child) {
                    // The same template the front page uses to place categories.
                    CategoryMenu.this.categoryIcon(virtual.withItem(child.getIcon().parseItem()),
                            context.getViewer(), child, CategoryMenu.this.childTemplate());
                } else {
                    ShopItem item = (ShopItem) entry;
                    virtual.withItem(item.build())
                            .withLore(CategoryMenu.this.lore(item, context.getViewer()))
                            .withFlag(ItemFlag.HIDE_ATTRIBUTES);
                }
            });
            setOnItemClick((context, index, entry) -> {
                if (entry == GAP) {
                    return;
                }
                if (entry instanceof Category child) {
                    CategoryMenu.this.enter(context.getViewer(), child);
                    return;
                }
                ShopItem item = (ShopItem) entry;
                ItemClick action = ItemClick.of(CategoryMenu.this.shop, CategoryMenu.this.category, context.getClick());
                // NONE and unpermitted actions are ignored silently. Unlike refused trades, they
                // send no message and no deny.
                if (action == ItemClick.NONE || !action.isPermitted(context.getViewer())) {
                    return;
                }
                if (action.isExternal()) {
                    ItemClick.Handler handler = action.handler();
                    if (handler != null) {
                        handler.handle(context.getViewer(), CategoryMenu.this.model, item, CategoryMenu.this);
                    }
                    return;
                }
                if (action.isInstant()) {
                    CategoryMenu.this.instant(context.getViewer(), item, action);
                    // An instant trade changes stock and held amounts, so the view is refreshed to
                    // redraw the lore.
                    context.getContainerView().updateView();
                } else {
                    // Run the click actions with the item name substituted, then open the amount screen.
                    CategoryMenu.this.shop.getTransactionFacade().cue(context.getViewer(), CategoryMenu.this.model,
                            CategoryMenu.this.category, Category::getClickActions,
                            CategoryMenu.this.model.getClickActions(),
                            "%item%", CategoryMenu.this.itemName(item));
                    CategoryMenu.this.open(context.getViewer(), item, action.isBuying());
                }
            });
        }

        private VirtualItem fill(VirtualItem virtual,
                                 ContainerItemsConfiguration.NonSlotItemConfiguration fallback) {
            // A blank or missing display name is replaced by the reset code, so the fill item
            // shows an empty name instead of the material's default name.
            return virtual.withItem(fallback.getMaterial()).withDisplayName(
                    fallback.getDisplayName() != null && !fallback.getDisplayName().isEmpty()
                            ? Text.color(fallback.getDisplayName()) : "\u00a7r");
        }
    }
}
