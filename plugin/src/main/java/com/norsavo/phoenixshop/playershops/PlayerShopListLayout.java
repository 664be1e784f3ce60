/*
 * Builds a paged chest-menu catalog of player shops, plus the teleport and remote-trade actions
 * offered on each row. The two constructors differ in where rows come from: the search term
 * (matching, then byMode) or a filter-to-shops function that also drives the market stats panel.
 * The active filter, sort order and own-only toggle are stored as metadata on the container view.
 * The toggle buttons in onRender change that metadata and call restart, which goes back to page 1
 * and redraws. On redraw the Entries list, created in onPrepare, uses shown(view) as its item
 * source. Teleports run through static helpers that share one concurrent map of per-player
 * countdown tasks.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.menus.ChestShopListMenuConfiguration;
import com.norsavo.phoenixshop.menus.ShopLayout;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * Browsable catalog of the player shops. Teleport and remote trading are
 * gated by their own settings; teleport is also opt-in per shop.
 */
public class PlayerShopListLayout extends ShopLayout<ChestShopListMenuConfiguration> {

    /**
     * Keys of the menu configurations passed to getShopMenus().global, so the search catalog and
     * the find catalog each have their own settings. Each key comes with a supplier of its default
     * configuration and title.
     */
    private static final String LIST_MENU = "chest-shops/list";
    private static final String FIND_MENU = "chest-shops/find";
    /**
     * Metadata keys on the container view holding the active filter, sort order and own-only
     * toggle, so these choices survive redraws of the same view.
     */
    private static final String FILTER = "player-shop-list-filter";
    private static final String ORDER = "player-shop-list-order";
    private static final String OWN_ONLY = "player-shop-list-own-only";
    /**
     * Placeholder in the filter and order button lines that withLines fills with the per-choice
     * lines built by choices.
     */
    private static final String CHOICES = "%choices%";

    /** Runtime sync ticks per second. */
    private static final long TICKS_PER_SECOND = 20L;
    /** Countdown granularity, in runtime sync ticks. */
    private static final long COUNTDOWN_CHECK = 5L;
    /** Movement beyond this (squared) cancels the teleport countdown. */
    private static final double MOVE_TOLERANCE = 0.04D;

    /** Running teleport countdowns, per player. */
    private static final Map<UUID, Task> COUNTDOWNS = new ConcurrentHashMap<>();

    /** Catalog sections shown by the menu. */
    public enum Filter {
        /**
         * Declaration order is the cycle order of the filter button, since next steps through
         * values().
         */
        ALL, SELLING, BUYING;

        /** Translated catalog label. */
        String label() {
            // Key built from the lowercased name, for example SELLING becomes filters.selling.
            // Only the first translated line is used.
            return Translations.t("editor.player-shop-list.filters." + name().toLowerCase(Locale.ROOT))[0];
        }
    }

    /** Sort orders selectable in the menu. */
    public enum Order {
        DEFAULT, PRICE_LOW, PRICE_HIGH;

        /** Translated order label. */
        String label() {
            // Underscores become dashes, so PRICE_LOW looks up orders.price-low.
            return Translations.t("editor.player-shop-list.orders."
                    + name().toLowerCase(Locale.ROOT).replace('_', '-'))[0];
        }
    }

    /**
     * Lowercased and trimmed search term. It is empty in the find catalog, and matching treats
     * empty as matching every shop.
     */
    private final String search;
    /**
     * Text substituted for %item%. When it is non-empty, the stats panel is rendered.
     */
    private final String found;
    /**
     * Supplies the rows for a filter. It is applied again on every shown call and stats render, so
     * the catalog reflects the current shops each time.
     */
    private final Function<Filter, List<PlayerShop>> shops;
    private final Filter initial;
    /**
     * Stays null until onPrepare runs, which is why restart checks it.
     */
    private Entries entries;

    /** The global catalog menu, optionally filtered by a typed search term. */
    public PlayerShopListLayout(PhoenixShop plugin, String search) {
        super(plugin, null, plugin.getShopMenus().global(LIST_MENU,
                () -> new ChestShopListMenuConfiguration("Chest Shops")), null);
        this.search = search == null ? "" : search.trim().toLowerCase(Locale.ENGLISH);
        this.found = "";
        // Calls matching inside the lambda, so the shop manager is re-queried on every apply
        // rather than once at construction.
        this.shops = filter -> PlayerShopListLayout.byMode(matching(plugin, this.search), filter);
        this.initial = Filter.ALL;
    }

    /**
     * The /find per-item catalog: the same filterable menu, starting on
     * {@code initial}, with the market stats of the found shops.
     */
    public PlayerShopListLayout(PhoenixShop plugin, String found, Function<Filter, List<PlayerShop>> shops,
                                Filter initial) {
        super(plugin, null, plugin.getShopMenus().global(FIND_MENU,
                () -> new ChestShopListMenuConfiguration("Shops: %item%")), null);
        this.search = "";
        this.found = found == null ? "" : found;
        this.shops = shops;
        // A null starting filter falls back to ALL. filterOf uses this value when the view has no
        // stored filter yet.
        this.initial = initial == null ? Filter.ALL : initial;
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        // Key/value pairs: %player% becomes the viewer's name and %item% the found text.
        return new Object[] {"%player%", viewer.getName(), "%item%", this.found};
    }

    @Override
    public void onPrepare(ContainerView view) {
        // One Entries per view, because it captures the viewer's teleport and trade permissions
        // when it is constructed.
        this.entries = new Entries(view.getViewer());
        this.addComponent(view, this.entries);
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        ContainerView view = context.getContainerView();
        Filter filter = filterOf(view);
        Order order = orderOf(view);
        Player viewer = context.getViewer();

        this.render(context, this.config().getClose(), null, null, ctx -> ctx.getViewer().closeInventory());
        // The filter button's lore lists every filter, with the active one marked. A click stores
        // the next filter and restarts from page 1, and %filter% shows the active label.
        this.render(context, withLines(this.config().getFilter(), CHOICES,
                        this.choices(viewer, Filter.values(), filter, Filter::label)), null, null,
                ctx -> {
                    view.setMetadata(FILTER, next(Filter.values(), filter), true);
                    restart(view);
                }, "%filter%", filter.label());
        this.render(context, withLines(this.config().getOrder(), CHOICES,
                        this.choices(viewer, Order.values(), order, Order::label)), null, null,
                ctx -> {
                    view.setMetadata(ORDER, next(Order.values(), order), true);
                    restart(view);
                }, "%order%", order.label());
        // The toggle is read at render time, and a click stores its negation. Clicking while off
        // turns own-only on.
        boolean ownOnly = ownOnlyOf(view);
        this.render(context, ownOnly ? this.config().getOwnOnlyOn() : this.config().getOwnOnlyOff(),
                null, null,
                ctx -> {
                    view.setMetadata(OWN_ONLY, !ownOnly, true);
                    restart(view);
                });
        // Only the find catalog, built with a non-empty found text, shows the stats.
        if (!this.found.isEmpty()) {
            // The stats count the whole market, regardless of the active filter.
            this.render(context, this.config().getStats(), null, null, null,
                    statsPlaceholders(PriceStats.of(this.shops.apply(Filter.ALL))));
        }
    }

    /** Placeholders of the per-item market stats. */
    private Object[] statsPlaceholders(PriceStats stats) {
        // With no stats currency, the currency placeholder shows the configured none text instead
        // of a name.
        Currency currency = stats.getCurrency() == null
                ? null : this.shop.getCurrencies().get(stats.getCurrency());
        return new Object[] {
                "%currency%", currency == null ? this.config().getStatsNone() : Text.strip(currency.getDisplayName()),
                "%sellers%", stats.getSellers(),
                "%buyers%", stats.getBuyers(),
                "%trades%", stats.getTrades(),
                "%lowest-buy%", money(currency, stats.getLowestBuy()),
                "%average-buy%", money(currency, stats.getAverageBuy()),
                "%highest-sell%", money(currency, stats.getHighestSell()),
                "%average-sell%", money(currency, stats.getAverageSell()),
                "%average-traded%", money(currency, stats.getAverageTraded())};
    }

    /** One money figure of the stats, or the placeholder with no data. */
    private String money(Currency currency, double amount) {
        // A negative amount marks missing data. For example, -1 shows the none text, while 2.5 is
        // formatted in the currency.
        return amount < 0D ? this.config().getStatsNone() : PlayerShop.format(currency, amount);
    }

    /** The filter/order menu lines - one per choice, the active one marked. */
    private <E> List<String> choices(Player viewer, E[] all, E current, Function<E, String> label) {
        // Builds one line per choice. It compares with ==, which matches the enum constant the
        // view stores, and uses the selected format only for the current choice.
        List<String> lines = new ArrayList<>();
        for (E choice : all) {
            lines.add(this.fill(choice == current
                    ? this.config().getChoiceSelected() : this.config().getChoice(),
                    viewer, "%choice%", label.apply(choice)));
        }
        return lines;
    }

    /** Re-filters/reorders from page 1 - filter and order change the whole set. */
    private void restart(ContainerView view) {
        // The page is reset to 1 because the new set may have fewer pages than the current page
        // number.
        if (this.entries != null) {
            this.entries.setCurrentPage(1);
        }
        view.updateView();
    }

    /** The next element of a cycling enum-style menu button. */
    private static <E> E next(E[] all, E current) {
        // Linear search that wraps around. For Order, PRICE_HIGH at index 2 gives (2+1)%3 = 0,
        // which is DEFAULT. A value not in the array yields the first element.
        for (int index = 0; index < all.length; index++) {
            if (all[index] == current) {
                return all[(index + 1) % all.length];
            }
        }
        return all[0];
    }

    private Filter filterOf(ContainerView view) {
        return view.getMetadata(FILTER, this.initial);
    }

    private Order orderOf(ContainerView view) {
        return view.getMetadata(ORDER, Order.DEFAULT);
    }

    private boolean ownOnlyOf(ContainerView view) {
        return view.getMetadata(OWN_ONLY, false);
    }

    /** The shown catalog: the supplied set, filtered by the ownership toggle and sorted. */
    private List<PlayerShop> shown(ContainerView view) {
        Filter filter = filterOf(view);
        Order order = orderOf(view);
        // Copied into a new list because byMode returns the supplied list itself for ALL, and
        // removeIf and sort below modify the list.
        List<PlayerShop> shown = new ArrayList<>(this.shops.apply(filter));
        if (ownOnlyOf(view)) {
            // Own-only keeps just the shops whose isOwner accepts the viewer.
            shown.removeIf(shop -> !shop.isOwner(view.getViewer()));
        }
        // DEFAULT keeps the supplier's order. The other two sort by unit price, ascending for
        // PRICE_LOW and descending for PRICE_HIGH.
        if (order != Order.DEFAULT) {
            Comparator<PlayerShop> cheapest = Comparator.comparingDouble(shop -> unitPrice(shop, filter));
            shown.sort(order == Order.PRICE_LOW ? cheapest : cheapest.reversed());
        }
        return shown;
    }

    /**
     * The per-unit amount used for sorting: the sell price under Buying
     * (and in the All catalog for shops that can't be bought from),
     * the buy price otherwise.
     */
    private static double unitPrice(PlayerShop shop, Filter filter) {
        boolean paying = filter == Filter.BUYING
                || (filter == Filter.ALL && !shop.getMode().isBuyable());
        // Divides by the trade amount to get a per-unit price: a price of 30 for 10 items sorts as
        // 3.0. Math.max treats a trade amount of 0 or less as 1, avoiding a division by zero.
        return (paying ? shop.getSellPrice() : shop.buyPrice()) / Math.max(1, shop.getTradeAmount());
    }

    /** Mode-filtered slice of the given shops. */
    public static List<PlayerShop> byMode(List<PlayerShop> shops, Filter filter) {
        // ALL returns the given list instance uncopied. Callers that modify the result must copy
        // it first.
        if (filter == Filter.ALL) {
            return shops;
        }
        List<PlayerShop> kept = new ArrayList<>();
        for (PlayerShop shop : shops) {
            // SELLING keeps shops whose mode is buyable and BUYING keeps sellable ones, so a shop
            // whose mode is both appears under both filters.
            if (filter == Filter.SELLING ? shop.getMode().isBuyable() : shop.getMode().isSellable()) {
                kept.add(shop);
            }
        }
        return kept;
    }

    /** Non-pending shops with an item, matching the search by item, owner or name. */
    public static List<PlayerShop> matching(PhoenixShop plugin, String search) {
        // The term is normalized again here because this public method can be called with raw
        // input.
        String wanted = search == null ? "" : search.trim().toLowerCase(Locale.ENGLISH);
        List<PlayerShop> found = new ArrayList<>();
        for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
            // Pending shops and shops whose unit is AIR are always excluded. Otherwise a shop
            // matches when its item name, owner label or shop name contains the term, ignoring
            // case.
            if (!shop.isPending() && shop.unit().getType() != Material.AIR
                    && (wanted.isEmpty()
                    || shop.getItemName().toLowerCase(Locale.ENGLISH).contains(wanted)
                    || shop.getOwnerLabel().toLowerCase(Locale.ENGLISH).contains(wanted)
                    || shop.getName().toLowerCase(Locale.ENGLISH).contains(wanted))) {
                found.add(shop);
            }
        }
        return found;
    }

    /** Whether teleport is offered at all (global setting + permission). */
    public static boolean canTeleport(PhoenixShop plugin, Player player) {
        // Requires both the global setting and the teleport permission. Either one missing hides
        // teleport entirely.
        return plugin.getChestShopSettings().isPlayerShopTeleport()
                && Permissions.SIGN_SHOP_TELEPORT.has(player);
    }

    /** Whether the given shop may be teleported to (its opt-in, or admin bypass). */
    public static boolean allowsTeleport(Player player, PlayerShop shop) {
        // The admin sign permission bypasses a shop's opt-in.
        return shop.isAllowTeleport() || Permissions.ADMIN_SIGN.has(player);
    }

    /**
     * Teleports the player to the shop - immediately, or after a configurable
     * countdown cancelled by moving. The target is the block in front of
     * the sign.
     */
    public static void teleport(PhoenixShop plugin, Player player, PlayerShop shop) {
        // Checks run in this order: permission, then the shop's opt-in, then that the shop still
        // exists. Each failure sends its own message and returns.
        if (!canTeleport(plugin, player)) {
            player.sendMessage(Translations.t("no-permission", "%permission%",
                    Permissions.SIGN_SHOP_TELEPORT.getPermission()));
            return;
        }
        // Bypass permission holders skip the opt-in toggle (and the notice).
        if (shop != null && !allowsTeleport(player, shop)) {
            player.sendMessage(Translations.t("player-shops.teleport-disabled", "%owner%", shop.getOwnerLabel()));
            return;
        }
        // A null shop skips the opt-in check above and lands here, as does a shop no longer in the
        // manager or one without a sign block. All of these report shop-gone.
        Location spot = shop != null && plugin.getPlayerShopsManager().contains(shop) ? front(shop) : null;
        if (spot == null) {
            player.sendMessage(Translations.t("player-shops.find.shop-gone"));
            return;
        }
        // The inventory is closed before the teleport or countdown begins, for both the immediate
        // and delayed paths.
        player.closeInventory();
        int seconds = plugin.getChestShopSettings().getPlayerShopTeleportCountdown();
        // A countdown of zero or less teleports at once.
        if (seconds <= 0) {
            arrive(plugin, player, shop);
            return;
        }
        // A fresh request replaces any running countdown of the same player.
        UUID id = player.getUniqueId();
        // Starting position that moved() compares against on each tick.
        Location start = player.getLocation();
        // Total wait in ticks, for example 3 seconds becomes 60.
        long total = seconds * TICKS_PER_SECOND;
        AtomicLong waited = new AtomicLong();
        // Holds the task so the lambda can cancel itself. It is filled only after scheduleSync
        // returns, before the first run at 5 ticks.
        AtomicReference<Task> task = new AtomicReference<>();
        stopCountdown(id, COUNTDOWNS.get(id));
        player.sendMessage(Translations.t("player-shops.teleport-countdown",
                "%seconds%", String.valueOf(seconds), "%item%", shop.getItemName(), "%owner%", shop.getOwnerLabel()));
        // Repeating task with both delay and period of COUNTDOWN_CHECK ticks.
        task.set(plugin.getScheduler().scheduleSync(player, () -> {
            if (!player.isOnline()) {
                stopCountdown(id, task.get());
                return;
            }
            if (moved(start, player.getLocation())) {
                stopCountdown(id, task.get());
                player.sendMessage(Translations.t("player-shops.teleport-cancelled"));
                return;
            }
            // Arrives once the accumulated ticks reach the total, stopping the task first so it
            // does not run again.
            if (waited.addAndGet(COUNTDOWN_CHECK) >= total) {
                stopCountdown(id, task.get());
                arrive(plugin, player, shop);
            }
        }, COUNTDOWN_CHECK, COUNTDOWN_CHECK));
        // Registered after scheduling. The stale entry was already removed by the stopCountdown
        // call above.
        COUNTDOWNS.put(id, task.get());
    }

    /** Moves the player to the shop and notifies the owner (if wanted). */
    private static void arrive(PhoenixShop plugin, Player player, PlayerShop shop) {
        // Existence is checked again because the shop may be removed during the countdown.
        Location spot = plugin.getPlayerShopsManager().contains(shop) ? front(shop) : null;
        if (spot == null) {
            player.sendMessage(Translations.t("player-shops.find.shop-gone"));
            return;
        }
        plugin.getScheduler().teleport(player, spot);
        player.sendMessage(Translations.t("player-shops.teleported",
                "%item%", shop.getItemName(), "%owner%", shop.getOwnerLabel()));
        // Admin shops notify nobody. Bukkit.getPlayer returns null for an offline owner, which
        // also skips the notice.
        Player owner = shop.isAdmin() ? null : Bukkit.getPlayer(shop.getOwnerId());
        // No notice is sent when owners teleport to their own shop or have turned off TELEPORT
        // notifications.
        if (owner != null && !owner.equals(player)
                && plugin.getPlayerShopsManager().notifies(shop.getOwnerId(), PlayerShopNotification.TELEPORT)) {
            owner.sendMessage(Translations.t("player-shops.owner-teleported",
                    "%player%", player.getName(), "%item%", shop.getItemName()));
        }
    }

    /** Cancels a countdown, untracking it only while it is still the tracked one. */
    private static void stopCountdown(UUID id, Task task) {
        // Null when the player has no running countdown.
        if (task == null) {
            return;
        }
        // remove(key, value) only if still current.
        COUNTDOWNS.remove(id, task);
        // The task is cancelled even when the map already tracks a newer task for the player.
        task.cancel();
    }

    private static boolean moved(Location start, Location now) {
        // Movement means a null world, a different world, or squared distance over 0.04. Turning
        // in place does not count, because distance ignores yaw and pitch.
        return now.getWorld() == null || !now.getWorld().equals(start.getWorld())
                || now.distanceSquared(start) > MOVE_TOLERANCE;
    }

    /** The teleport target: the block in front of the sign, facing it. */
    public static Location front(PlayerShop shop) {
        // A missing sign block gives a null target, which callers report as shop-gone.
        Block sign = shop.getSignBlock();
        if (sign == null) {
            return null;
        }
        BlockData data = sign.getBlockData();
        // Wall signs use their facing. Any other sign block data defaults to SOUTH.
        BlockFace facing = data instanceof WallSign ? ((WallSign) data).getFacing() : BlockFace.SOUTH;
        // The target is the centre of the block face-adjacent to the sign, offset by 0.5 on x and
        // z.
        Location spot = sign.getRelative(facing).getLocation().add(0.5D, 0D, 0.5D);
        // Points the player from the target spot toward the centre of the sign block, so they
        // arrive looking at it.
        spot.setDirection(sign.getLocation().add(0.5D, 0.5D, 0.5D).toVector().subtract(spot.toVector()));
        return spot;
    }

    /** Paged shop rows. */
    private final class Entries extends SimplePaginatedList<PlayerShop> {

        Entries(Player viewer) {
            // Slots and paging come from the pagination config, and shown supplies the rows.
            super(PlayerShopListLayout.this.config().getPagination().getSlots(),
                    PlayerShopListLayout.paging(PlayerShopListLayout.this.config().getPagination()),
                    PlayerShopListLayout.this::shown);
            PhoenixShop plugin = PlayerShopListLayout.this.shop;
            // Both permissions are evaluated once per view. Changes while the menu is open are not
            // picked up until it is prepared again.
            boolean teleport = canTeleport(plugin, viewer);
            boolean trade = plugin.getPlayerShopTransactions().canTradeRemotely(viewer);
            this.setOnItemRender((context, index, virtual, item) -> {
                org.bukkit.inventory.ItemStack icon = item.unit();
                // The item's preview lines after the first.
                List<String> preview = PlayerShopTransactions.previewOf(icon);
                List<String> lore = new ArrayList<>(preview.subList(1, preview.size()));
                Object[] extra = {"%item%", Text.itemName(icon), "%name%", item.getName(),
                        "%owner%", item.getOwnerLabel(), "%amount%", item.getTradeAmount(),
                        "%prices%", prices(item, viewer)};
                // Info before affordances, headed by one separator when preview lines exist.
                if (!lore.isEmpty()) {
                    // A blank line separates preview lines from the entry lore. It is added only
                    // when there are preview lines.
                    lore.add("");
                }
                lore.addAll(PlayerShopListLayout.this.fill(PlayerShopListLayout.this.config().getEntryLore(),
                        viewer, extra));
                // Stock/room lines - non-admin shops only.
                lore.addAll(stockLines(item, icon, viewer));
                // Teleport lore needs both the global permission and this shop's opt-in, or the
                // admin bypass.
                boolean here = teleport && allowsTeleport(viewer, item);
                // A single blank line precedes the teleport and trade hints when either one is
                // shown.
                if (here || trade) {
                    lore.add("");
                }
                if (here) {
                    lore.addAll(PlayerShopListLayout.this.fill(
                            PlayerShopListLayout.this.config().getTeleportLore(), viewer, extra));
                }
                if (trade) {
                    lore.addAll(PlayerShopListLayout.this.fill(
                            PlayerShopListLayout.this.config().getTradeLore(), viewer, extra));
                }
                // Shops with a name use the named-entry title template, others the plain one.
                // Attribute tooltips are hidden.
                virtual.withItem(icon)
                        .withDisplayName(PlayerShopListLayout.this.fill(item.hasName()
                                ? PlayerShopListLayout.this.config().getEntryNamed()
                                : PlayerShopListLayout.this.config().getEntryName(), viewer, extra))
                        .withLore(lore)
                        .withFlag(ItemFlag.HIDE_ATTRIBUTES);
            });
            this.setOnItemClick((context, slot, item) -> click(context, item, teleport, trade));
        }

        /** Right-click trades remotely, left-click teleports (when allowed). */
        private void click(ClickViewContext context, PlayerShop item, boolean teleport, boolean trade) {
            PhoenixShop plugin = PlayerShopListLayout.this.shop;
            boolean right = context.isRightClick();
            // A right click without trade permission, or a left click without teleport permission,
            // does nothing.
            if (right && trade) {
                plugin.getPlayerShopTransactions().tradeRemotely(context.getViewer(), item);
            } else if (!right && teleport) {
                PlayerShopListLayout.teleport(plugin, context.getViewer(), item);
            }
        }

        @Override
        public void onRender(RenderViewContext context) {
            super.onRender(context);
            // Shows the configured empty item when the list has no rows at all.
            if (this.countMaxItems() == 0) {
                PlayerShopListLayout.this.render(context,
                        PlayerShopListLayout.this.config().getEmpty(), null, null, null);
            }
        }

        /**
         * Stock and room lines of a shop: live from its chest when readable,
         * otherwise the last known counts.
         */
        private List<String> stockLines(PlayerShop item, org.bukkit.inventory.ItemStack unit, Player viewer) {
            List<String> lines = new ArrayList<>();
            // Admin shops get no stock or room lines.
            if (item.isAdmin()) {
                return lines;
            }
            Inventory stock = readable(item) ? PlayerShopsManager.stockOf(item) : null;
            String unknown = PlayerShopListLayout.this.config().getEntryUnknown();
            // Live counts are used when readable, otherwise the last known ones. A negative count
            // is displayed as the unknown text.
            int count = stock == null ? item.getKnownStock()
                    : PlayerShopTransactions.count(stock.getContents(), ItemMatch.of(unit));
            int room = stock == null ? item.getKnownRoom()
                    : PlayerShopTransactions.room(stock.getContents(), unit);
            // Each count only where the shop's mode uses it.
            if (item.getMode().isBuyable()) {
                lines.add(PlayerShopListLayout.this.fill(PlayerShopListLayout.this.config().getEntryStock(),
                        viewer, "%stock%", count < 0 ? unknown : String.valueOf(count)));
            }
            if (item.getMode().isSellable()) {
                lines.add(PlayerShopListLayout.this.fill(PlayerShopListLayout.this.config().getEntryRoom(),
                        viewer, "%room%", room < 0 ? unknown : String.valueOf(room)));
            }
            return lines;
        }

        /** Whether live stock can be read (container set, chunk loaded, stock owned by the manager). */
        private boolean readable(PlayerShop item) {
            // An empty container string means the shop has no container set.
            if (item.isAdmin() || item.getContainer().isEmpty()) {
                return false;
            }
            Location container = LocationUtil.unserialize(item.getContainer());
            // Chunk coordinates come from shifting the block coordinate right by 4: x = 37 gives
            // chunk 2, and x = -1 gives chunk -1.
            return container != null && container.getWorld() != null
                    && container.getWorld().isChunkLoaded(container.getBlockX() >> 4,
                            container.getBlockZ() >> 4)
                    && PlayerShopListLayout.this.shop.getPlayerShopsManager().ownsStock(item);
        }

        /** The localized price line(s) of a shop. */
        private String prices(PlayerShop item, Player viewer) {
            PhoenixShop plugin = PlayerShopListLayout.this.shop;
            // Both prices are formatted in the shop's single currency.
            String buy = item.priceText(plugin.getCurrencies().get(item.getCurrency()), item.buyPrice());
            String sell = item.priceText(plugin.getCurrencies().get(item.getCurrency()), item.getSellPrice());
            // BOTH fills a template with both prices. BUY uses the buy template with the buy
            // price, and any other mode uses the sell template with the sell price.
            if (item.getMode() == PlayerShopMode.BOTH) {
                return PlayerShopListLayout.this.fill(PlayerShopListLayout.this.config().getBothPrices(),
                        viewer, "%buy%", buy, "%sell%", sell);
            }
            return PlayerShopListLayout.this.fill(item.getMode() == PlayerShopMode.BUY
                    ? PlayerShopListLayout.this.config().getBuyPrice() : PlayerShopListLayout.this.config().getSellPrice(),
                    viewer, "%price%", item.getMode() == PlayerShopMode.BUY ? buy : sell);
        }
    }
}
