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
import com.norsavo.phoenixshop.lib.xseries.XItemFlag;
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
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Paged browser of player shops. Either every active shop matching a search,
 * or the shops a caller found for one item, shown together with price statistics.
 */
public class PlayerShopListLayout extends ShopLayout<ChestShopListMenuConfiguration> {
    private static final String LIST_MENU = "chest-shop-list";
    private static final String FIND_MENU = "chest-shop-find";
    private static final String FILTER = "player-shop-list-filter";
    private static final String ORDER = "player-shop-list-order";
    private static final String OWN_ONLY = "player-shop-list-own-only";
    private static final String CHOICES = "%choices%";
    private static final long TICKS_PER_SECOND = 20L;
    private static final long COUNTDOWN_CHECK = 5L;
    private static final double MOVE_TOLERANCE = 0.04;

    /**
     * One running countdown per player, shared by every list; a new teleport press cancels the
     * entry found here first.
     */
    private static final Map<UUID, Task> COUNTDOWNS = new ConcurrentHashMap<>();

    /** Declaration order is the order the filter button cycles through. */
    public enum Filter {
        ALL, SELLING, BUYING;

        String label() {
            return Translations.t("editor.player-shop-list.filters." + name().toLowerCase(Locale.ROOT))[0];
        }
    }

    /** {@link #DEFAULT} keeps the provider's order; the price orders rank by unit price. */
    public enum Order {
        DEFAULT, PRICE_LOW, PRICE_HIGH;

        String label() {
            return Translations.t("editor.player-shop-list.orders." + name().toLowerCase(Locale.ROOT).replace('_', '-'))[0];
        }
    }

    private final String search;
    private final String found;
    private final Function<Filter, List<PlayerShop>> shops;
    private final Filter initial;
    private Entries entries;

    /** Every active shop matching the search (blank = everything). */
    public PlayerShopListLayout(PhoenixShop shop, String search) {
        super(shop, null, shop.getShopMenus().global(LIST_MENU, () -> new ChestShopListMenuConfiguration("Chest Shops")), null);
        // Lowercased once with a fixed locale so matching() compares like for like, e.g. a search
        // of " Dia " matches "Diamond".
        this.search = search == null ? "" : search.trim().toLowerCase(java.util.Locale.ENGLISH);
        this.found = "";
        // The search mode filters live on every call, so shops added or removed show up on the
        // next render.
        this.shops = filter -> byMode(matching(), filter);
        this.initial = Filter.ALL;
    }

    /** The shops found for one item, supplied per filter. */
    public PlayerShopListLayout(PhoenixShop shop, String found, Function<Filter, List<PlayerShop>> shops, Filter initial) {
        super(shop, null, shop.getShopMenus().global(FIND_MENU, () -> new ChestShopListMenuConfiguration("Shops: %item%")), null);
        this.search = "";
        this.found = found == null ? "" : found;
        this.shops = shops;
        // A null initial filter falls back to ALL, which is also what filterOf returns until the
        // button is pressed.
        this.initial = initial == null ? Filter.ALL : initial;
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        return new Object[]{"%player%", viewer.getName(), "%item%", found};
    }

    @Override
    public void onPrepare(ContainerView view) {
        entries = new Entries(view.getViewer());
        addComponent(view, entries);
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        ContainerView view = context.getContainerView();
        Filter filter = filterOf(view);
        Order order = orderOf(view);
        Player viewer = context.getViewer();
        render(context, config().getClose(), null, null, ctx -> ctx.getViewer().closeInventory());
        render(context, withLines(config().getFilter(), CHOICES, choices(viewer, Filter.values(), filter, Filter::label)), null, null,
                ctx -> {
                    view.setMetadata(FILTER, next(Filter.values(), filter), true);
                    restart(view);
                }, "%filter%", filter.label());
        render(context, withLines(config().getOrder(), CHOICES, choices(viewer, Order.values(), order, Order::label)), null, null,
                ctx -> {
                    view.setMetadata(ORDER, next(Order.values(), order), true);
                    restart(view);
                }, "%order%", order.label());
        boolean ownOnly = ownOnlyOf(view);
        // Toggles showing only the viewer's own shops.
        render(context, ownOnly ? config().getOwnOnlyOn() : config().getOwnOnlyOff(), null, null,
                ctx -> {
                    view.setMetadata(OWN_ONLY, !ownOnly, true);
                    restart(view);
                });
        // Stats only appear in find mode and always cover every found shop, whatever filter, order
        // or toggle is active.
        if (!found.isEmpty()) {
            render(context, config().getStats(), null, null, null,
                    statsPlaceholders(PriceStats.of(shops.apply(Filter.ALL))));
        }
    }

    private Object[] statsPlaceholders(PriceStats stats) {
        // Amounts are shown in the stats' currency; without one, the "none" text is used.
        Currency currency = stats.getCurrency() == null ? null : shop.getCurrencies().get(stats.getCurrency());
        return new Object[]{
                "%currency%", currency == null ? config().getStatsNone() : Text.strip(currency.getDisplayName()),
                "%sellers%", stats.getSellers(),
                "%buyers%", stats.getBuyers(),
                "%trades%", stats.getTrades(),
                "%lowest-buy%", money(currency, stats.getLowestBuy()),
                "%average-buy%", money(currency, stats.getAverageBuy()),
                "%highest-sell%", money(currency, stats.getHighestSell()),
                "%average-sell%", money(currency, stats.getAverageSell()),
                "%average-traded%", money(currency, stats.getAverageTraded())
        };
    }

    private String money(Currency currency, double amount) {
        // A negative amount means no such price exists, e.g. no sellers gives the "none" text
        // instead of a number.
        return amount < 0 ? config().getStatsNone() : PlayerShop.format(currency, amount);
    }

    private <E> List<String> choices(Player viewer, E[] all, E current, Function<E, String> label) {
        List<String> lines = new ArrayList<>();
        for (E choice : all) {
            lines.add(fill(choice == current ? config().getChoiceSelected() : config().getChoice(),
                    viewer, "%choice%", label.apply(choice)));
        }
        return lines;
    }

    /** Back to the first page and re-render after a filter, order or toggle change. */
    private void restart(ContainerView view) {
        if (entries != null) {
            entries.setCurrentPage(1);
        }
        view.updateView();
    }

    /** The next value in declaration order, wrapping — the state cycles in place. */
    private static <E> E next(E[] all, E current) {
        for (int index = 0; index < all.length; index++) {
            if (all[index] == current) {
                // Wraps from the last value to the first, e.g. BUYING goes back to ALL.
                return all[(index + 1) % all.length];
            }
        }
        // A value not in the array restarts the cycle at the first one.
        return all[0];
    }

    private Filter filterOf(ContainerView view) {
        return view.getMetadata(FILTER, initial);
    }

    private Order orderOf(ContainerView view) {
        return view.getMetadata(ORDER, Order.DEFAULT);
    }

    private boolean ownOnlyOf(ContainerView view) {
        return view.getMetadata(OWN_ONLY, false);
    }

    /** The current filter and order applied to the provider's shops, for paging. */
    private List<PlayerShop> shown(ContainerView view) {
        Filter filter = filterOf(view);
        Order order = orderOf(view);
        // Copied so removeIf and sort never change the provider's list, which byMode may return
        // unchanged under ALL.
        List<PlayerShop> shown = new ArrayList<>(shops.apply(filter));
        if (ownOnlyOf(view)) {
            shown.removeIf(shop -> !shop.isOwner(view.getViewer()));
        }
        // DEFAULT skips sorting so the provider's order stands.
        if (order != Order.DEFAULT) {
            // Rank by the sell price when filtering for buyers (or, under ALL, for
            // shops that aren't buyable), by the buy price otherwise.
            // Normalized per unit so a 16-stack and a single item compare right.
            Comparator<PlayerShop> cheapest = Comparator.comparingDouble(shop -> unitPrice(shop, filter));
            // List.sort is stable, so shops with equal unit prices keep their provider order.
            shown.sort(order == Order.PRICE_LOW ? cheapest : cheapest.reversed());
        }
        return shown;
    }

    /** The per-unit price a shop is ranked by under the active filter. */
    private static double unitPrice(PlayerShop shop, Filter filter) {
        boolean paying = filter == Filter.BUYING
                || (filter == Filter.ALL && !shop.getMode().isBuyable());
        double price = paying ? shop.getSellPrice() : shop.buyPrice();
        // Dividing by at least 1 avoids division by zero; e.g. 32 for a 16-stack ranks as 2 per
        // unit.
        return price / Math.max(1, shop.getTradeAmount());
    }

    /** SELLING keeps buyable shops, BUYING keeps sellable ones, ALL keeps the list as is. */
    public static List<PlayerShop> byMode(List<PlayerShop> shops, Filter filter) {
        if (filter == Filter.ALL) {
            return shops;
        }
        List<PlayerShop> kept = new ArrayList<>();
        for (PlayerShop shop : shops) {
            if (filter == Filter.SELLING ? shop.getMode().isBuyable() : shop.getMode().isSellable()) {
                kept.add(shop);
            }
        }
        return kept;
    }

    /** Active shops whose item, owner or name matches the search (blank = everything). */
    private List<PlayerShop> matching() {
        List<PlayerShop> found = new ArrayList<>();
        for (PlayerShop shop : this.shop.getPlayerShopsManager().all()) {
            // Pending shops and shops whose unit item is AIR are never listed.
            if (shop.isPending() || shop.unit().getType() == Material.AIR) {
                continue;
            }
            if (search.isEmpty()
                    || shop.getItemName().toLowerCase(java.util.Locale.ENGLISH).contains(search)
                    || shop.getOwnerLabel().toLowerCase(java.util.Locale.ENGLISH).contains(search)
                    || shop.getName().toLowerCase(java.util.Locale.ENGLISH).contains(search)) {
                found.add(shop);
            }
        }
        return found;
    }

    /** Whether the feature is on and the viewer may use it at all. */
    public static boolean canTeleport(PhoenixShop plugin, Player player) {
        return plugin.getConfiguration().isPlayerShopTeleport()
                && Permissions.SIGN_SHOP_TELEPORT.has(player);
    }

    /** Whether this shop allows teleporting to it, or the player has the admin sign permission. */
    public static boolean allowsTeleport(Player player, PlayerShop shop) {
        return shop.isAllowTeleport() || Permissions.ADMIN_SIGN.has(player);
    }

    /**
     * Drop the player in front of the shop (facing it) after the configured
     * countdown, cancelled by moving or leaving.
     */
    public static void teleport(PhoenixShop plugin, Player player, PlayerShop shop) {
        if (!canTeleport(plugin, player)) {
            player.sendMessage(Translations.t("no-permission", "%permission%",
                    Permissions.SIGN_SHOP_TELEPORT.getPermission()));
            return;
        }
        // Shops may refuse teleports; admins bypass.
        if (shop != null && !allowsTeleport(player, shop)) {
            player.sendMessage(Translations.t("player-shops.teleport-disabled", "%owner%",
                    shop.getOwnerLabel()));
            return;
        }
        // A shop no longer known to the manager counts as gone, just like one without a sign
        // block.
        Location spot = shop != null && plugin.getPlayerShopsManager().contains(shop)
                ? front(shop) : null;
        if (spot == null) {
            player.sendMessage(Translations.t("player-shops.find.shop-gone"));
            return;
        }
        player.closeInventory();
        int seconds = plugin.getConfiguration().getPlayerShopTeleportCountdown();
        // A countdown of zero or less teleports at once and registers no task.
        if (seconds <= 0) {
            arrive(plugin, player, shop);
            return;
        }

        // A new press supersedes any countdown already running for the player.
        UUID id = player.getUniqueId();
        Location start = player.getLocation();
        // Polling instead of delayed tasks: the countdown must notice moving.
        long total = seconds * TICKS_PER_SECOND;
        AtomicLong waited = new AtomicLong();
        AtomicReference<Task> task = new AtomicReference<>();
        // Cancelled before the new task is scheduled, so two countdowns never run together for one
        // player.
        stopCountdown(id, COUNTDOWNS.get(id));
        player.sendMessage(Translations.t("player-shops.teleport-countdown",
                "%seconds%", String.valueOf(seconds), "%item%", shop.getItemName(), "%owner%", shop.getOwnerLabel()));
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
            // The counter only grows by whole checks, so arrival can come up to one check after
            // the exact time.
            if (waited.addAndGet(COUNTDOWN_CHECK) >= total) {
                stopCountdown(id, task.get());
                arrive(plugin, player, shop);
            }
        }, COUNTDOWN_CHECK, COUNTDOWN_CHECK));
        // Registered after scheduling; stopCountdown removes by id and task, so an older task
        // cannot remove this newer entry.
        COUNTDOWNS.put(id, task.get());
    }

    /** Re-resolves the shop at the end of the countdown: the world may have changed. */
    private static void arrive(PhoenixShop plugin, Player player, PlayerShop shop) {
        // The shop is checked again because it may have been removed or lost its sign during the
        // countdown.
        Location spot = plugin.getPlayerShopsManager().contains(shop) ? front(shop) : null;
        if (spot == null) {
            player.sendMessage(Translations.t("player-shops.find.shop-gone"));
            return;
        }
        plugin.getScheduler().teleport(player, spot);
        player.sendMessage(Translations.t("player-shops.teleported",
                "%item%", shop.getItemName(), "%owner%", shop.getOwnerLabel()));
        // An online owner hears who arrived, if they want teleport notifications.
        Player owner = shop.isAdmin() ? null : Bukkit.getPlayer(shop.getOwnerId());
        // The owner gets no notice when teleporting to their own shop, and admin shops have no
        // owner to notify.
        if (owner != null && !owner.equals(player)
                && plugin.getPlayerShopsManager().notifies(shop.getOwnerId(), PlayerShopNotification.TELEPORT)) {
            owner.sendMessage(Translations.t("player-shops.owner-teleported",
                    "%player%", player.getName(), "%item%", shop.getItemName()));
        }
    }

    /** Cancels the task and drops its registration. */
    private static void stopCountdown(UUID id, Task task) {
        if (task == null) {
            return;
        }
        // Removes only when the stored task is this one, leaving any newer countdown registered.
        COUNTDOWNS.remove(id, task);
        task.cancel();
    }

    private static boolean moved(Location start, Location now) {
        // Switching worlds counts as moving; 0.04 squared distance is about 0.2 blocks, which
        // allows small drift.
        return now.getWorld() == null || !now.getWorld().equals(start.getWorld())
                || now.distanceSquared(start) > MOVE_TOLERANCE;
    }

    /**
     * The block in front of a wall sign (south of any other sign), facing the
     * sign; null when the shop has no sign block.
     */
    public static Location front(PlayerShop shop) {
        Block sign = shop.getSignBlock();
        if (sign == null) {
            return null;
        }
        // A wall sign faces away from its wall, so the spot lies on the readable side; standing
        // signs always use south.
        BlockFace facing = sign.getBlockData() instanceof WallSign wall ? wall.getFacing() : BlockFace.SOUTH;
        Location spot = sign.getRelative(facing).getLocation().add(0.5, 0, 0.5);
        // Aims from the spot at the centre of the sign block, so the player arrives looking at it.
        spot.setDirection(sign.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(spot.toVector()));
        return spot;
    }

    private final class Entries extends SimplePaginatedList<PlayerShop> {
        Entries(final Player viewer) {
            super(config().getPagination().getSlots(), paging(config().getPagination()), PlayerShopListLayout.this::shown);
            PhoenixShop plugin = PlayerShopListLayout.this.shop;
            // Worked out once per list build; a permission change shows up only after the list is
            // reopened.
            boolean teleport = canTeleport(plugin, viewer);
            boolean trade = plugin.getPlayerShopTransactions().canTradeRemotely(viewer);
            setOnItemRender((context, index, virtual, shop) -> {
                ItemStack icon = shop.unit();
                // The preview's first line is the item name the card title already
                // shows; keep only the rest of the preview.
                List<String> preview = PlayerShopTransactions.previewOf(icon);
                // Assumes the preview has at least one line; subList(1, 1) gives an empty lore for
                // a one-line preview.
                List<String> lore = new ArrayList<>(preview.subList(1, preview.size()));
                Object[] extra = {
                        "%item%", Text.itemName(icon),
                        "%name%", shop.getName(),
                        "%owner%", shop.getOwnerLabel(),
                        "%amount%", shop.getTradeAmount(),
                        "%prices%", prices(shop, viewer)
                };
                // A blank line separates the preview from the entry lines only when there is
                // preview text.
                if (!lore.isEmpty()) {
                    lore.add("");
                }
                lore.addAll(fill(config().getEntryLore(), viewer, extra));
                lore.addAll(stockLines(shop, icon, viewer));
                // Only the clicks this viewer can actually use get described.
                boolean here = teleport && allowsTeleport(viewer, shop);
                if (here || trade) {
                    lore.add("");
                }
                if (here) {
                    lore.addAll(fill(config().getTeleportLore(), viewer, extra));
                }
                if (trade) {
                    lore.addAll(fill(config().getTradeLore(), viewer, extra));
                }
                virtual.withItem(icon)
                        .withDisplayName(fill(shop.hasName() ? config().getEntryNamed() : config().getEntryName(), viewer, extra))
                        .withLore(lore)
                        .withFlag(XItemFlag.HIDE_ATTRIBUTES);
            });
            setOnItemClick((context, index, shop) -> click(context, shop, teleport, trade));
        }

        private void click(ClickViewContext context, PlayerShop shop, boolean teleport, boolean trade) {
            PhoenixShop plugin = PlayerShopListLayout.this.shop;
            boolean right = context.isRightClick();
            // Right-click trades remotely, left-click teleports, each only when allowed.
            if (right && trade) {
                plugin.getPlayerShopTransactions().tradeRemotely(context.getViewer(), shop);
            } else if (!right && teleport) {
                PlayerShopListLayout.teleport(plugin, context.getViewer(), shop);
            }
        }

        @Override
        public void onRender(RenderViewContext context) {
            super.onRender(context);
            // With no entries at all, on any page, the configured empty item is shown.
            if (countMaxItems() == 0) {
                PlayerShopListLayout.this.render(context, config().getEmpty(), null, null, null);
            }
        }

        /**
         * Stock and room lines for the shop's item, read live from its container
         * when that chunk is loaded and the stock belongs to the shop, otherwise
         * the last known counts; a negative count shows as unknown. Admin shops
         * get no lines.
         */
        private List<String> stockLines(PlayerShop shop, ItemStack unit, Player viewer) {
            List<String> lines = new ArrayList<>();
            if (shop.isAdmin()) {
                return lines;
            }
            // Live counts are read only when readable allows it, which avoids loading chunks just
            // to render a list.
            Inventory stock = readable(shop) ? PlayerShopsManager.stockOf(shop) : null;
            String unknown = config().getEntryUnknown();
            int count = stock == null
                    ? shop.getKnownStock()
                    : PlayerShopTransactions.count(stock.getContents(), ItemMatch.of(unit));
            int room = stock == null
                    ? shop.getKnownRoom()
                    : PlayerShopTransactions.room(stock.getContents(), unit);
            if (shop.getMode().isBuyable()) {
                lines.add(fill(config().getEntryStock(), viewer, "%stock%", count < 0 ? unknown : String.valueOf(count)));
            }
            if (shop.getMode().isSellable()) {
                lines.add(fill(config().getEntryRoom(), viewer, "%room%", room < 0 ? unknown : String.valueOf(room)));
            }
            return lines;
        }

        private boolean readable(PlayerShop shop) {
            if (shop.isAdmin() || shop.getContainer().isEmpty()) {
                return false;
            }
            Location container = LocationUtil.unserialize(shop.getContainer());
            // Chunk coordinates are block coordinates shifted right by 4, e.g. x 35 is chunk 2, x
            // -1 is chunk -1.
            return container != null
                    && container.getWorld() != null
                    && container.getWorld().isChunkLoaded(container.getBlockX() >> 4, container.getBlockZ() >> 4)
                    && PlayerShopListLayout.this.shop.getPlayerShopsManager().ownsStock(shop);
        }

        private String prices(PlayerShop shop, Player viewer) {
            PhoenixShop plugin = PlayerShopListLayout.this.shop;
            String buy = shop.priceText(plugin.getCurrencies().get(shop.getCurrency()), shop.buyPrice());
            String sell = shop.priceText(plugin.getCurrencies().get(shop.getCurrency()), shop.getSellPrice());
            // BOTH shows both prices; otherwise only the price matching the shop's mode is shown.
            if (shop.getMode() == PlayerShopMode.BOTH) {
                return fill(config().getBothPrices(), viewer, "%buy%", buy, "%sell%", sell);
            }
            return fill(shop.getMode() == PlayerShopMode.BUY ? config().getBuyPrice() : config().getSellPrice(),
                    viewer, "%price%", shop.getMode() == PlayerShopMode.BUY ? buy : sell);
        }
    }
}
