package com.norsavo.phoenixshop.history;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction.ClickType;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.PaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.lib.common.utils.version.ServerVersion;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.storage.TransactionStore;
import com.norsavo.phoenixshop.storage.models.Transaction;
import com.norsavo.phoenixshop.storage.models.TransactionSource;
import com.norsavo.phoenixshop.storage.models.TransactionTotal;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The transaction history menu: a paginated ledger loaded asynchronously, with
 * player, filter and export tools. Without the premium history tools those
 * slots are shown as teasers instead.
 *
 * A ticker keeps the shown rows current, refreshing when what they display
 * changes and reloading the page when new transactions are recorded.
 */
public class HistoryLayout extends EditorFacade.EditorLayout {

    /** The active {@link HistoryFilter}, stored on the view. */
    public static final String FILTER_KEY = "history.filter";

    private static final String PAGE_KEY = "history.page";
    private static final String LOADING_KEY = "history.loading";
    private static final String TICKER_KEY = "history.ticker";

    /** Ticks between ticker runs. */
    private static final long TICK_PERIOD = 20L;
    private static final int CHECK_EVERY = 2;
    private static final int MAX_MISSES = 3;

    /** One loaded page plus the totals of the same filter. */
    private static class Page {

        private final HistoryFilter filter;
        private final int offset;
        private final int limit;
        private final List<Transaction> rows;
        private final int total;
        private final List<TransactionTotal> totals;

        @lombok.Generated
        public Page(HistoryFilter filter, int offset, int limit, List<Transaction> rows, int total, List<TransactionTotal> totals) {
            this.filter = filter;
            this.offset = offset;
            this.limit = limit;
            this.rows = rows;
            this.total = total;
            this.totals = totals;
        }
    }

    /** A page load in progress, so the same load is not started twice. */
    @lombok.EqualsAndHashCode
    private static class Request {
        private final HistoryFilter filter;
        private final int offset;

        @lombok.Generated
        public Request(HistoryFilter filter, int offset) {
            this.filter = filter;
            this.offset = offset;
        }
    }

    /**
     * Runs every {@link #TICK_PERIOD} ticks while the view is shown: refreshes it
     * when the rows' face changes and reloads the page when new transactions appear.
     */
    private final class Ticker implements Runnable {

        private final ContainerView view;
        private volatile Task task;
        private int runs;
        private int misses;
        private boolean checking;
        private long lastId = -1;
        /** The page as it was last rendered, so idle ticks skip the rebuild. */
        private String face;

        @lombok.Generated
        public Ticker(final ContainerView view) {
            this.view = view;
        }

        @Override
        public void run() {
            if (!view.getViewer().isOnline()) {
                stop();
                return;
            }
            // A few consecutive ticks without the view shown stop the ticker.
            if (!shown(view)) {
                if (++misses >= MAX_MISSES) {
                    stop();
                }
                return;
            }
            misses = 0;
            // Checked every other tick for newly recorded transactions.
            if (++runs % CHECK_EVERY == 0) {
                check();
            }
            // Refresh only when the page's face reads differently.
            String now = face(view);
            if (now.equals(face)) {
                return;
            }
            face = now;
            refresh(view);
        }

        private void check() {
            Page page = view.getMetadataOrNull(PAGE_KEY, Page.class);
            if (page == null || checking) {
                return;
            }
            checking = true;
            shop.getScheduler().runAsync(() -> {
                long latest = shop.getTransactionStore().latestId();
                shop.getScheduler().runSync(view.getViewer(), () -> {
                    checking = false;
                    if (latest == lastId) {
                        return;
                    }
                    lastId = latest;
                    if (gone(view) || view.getMetadataOrNull(PAGE_KEY, Page.class) != page) {
                        return;
                    }
                    load(view, page.filter, page.offset, page.limit);
                });
            });
        }

        private void stop() {
            synchronized (view) {
                if (task != null) {
                    task.cancel();
                }
                if (view.getMetadataOrNull(TICKER_KEY, Ticker.class) == this) {
                    view.removeMetadata(TICKER_KEY);
                }
            }
        }
    }

    /** The paginated ledger of transactions. */
    private class Ledger extends PaginatedList<Transaction> {

        private int total;

        Ledger() {
            super(SlotCompound.fromGrid(10, 3, 7), new PagingData(
                PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)));
            setOnItemRender((render, index, slot, item) -> slot
                .withItem(icon(item))
                .withDisplayName(Translations.t("editor.history.row.player", "%player%", item.getPlayerName())[0])
                .withLore(lore(item)));
            setOnItemClick((click, index, item) -> {
                ContainerView view = click.getContainerView();
                HistoryTools tools = shop.getHistoryTools();
                if (tools == null) {
                    return;
                }
                if (click.isShiftClick()) {
                    PlayerShop found = playerShopOf(item);
                    // Only a live player shop has a place to travel to.
                    if (click.isLeftClick() && found != null) {
                        tools.teleport(click.getViewer(), found);
                    }
                    return;
                }
                // Mirrors the Select lore hint: narrow history to this player.
                select(view, filterOf(view).withPlayer(UUID.fromString(item.getPlayerUuid()), item.getPlayerName()));
                view.updateView();
            });
        }

        @Override
        public List<Transaction> onPrepareItems(RenderViewContext context, int fromIndex, int toIndex) {
            ContainerView view = context.getContainerView();
            HistoryFilter filter = filterOf(view);
            Page page = view.getMetadataOrNull(PAGE_KEY, Page.class);
            if (page == null || page.offset != fromIndex || !page.filter.equals(filter)) {
                load(view, filter, fromIndex, toIndex - fromIndex);
                return Collections.emptyList();
            }
            this.total = page.total;
            return page.rows;
        }

        @Override
        public int countMaxItems() {
            return total;
        }

        private ItemStack icon(Transaction item) {
            List<ItemStack> items = item.getStacks();
            // Rows without stored stacks fall back to their material, or paper.
            if (items.isEmpty()) {
                return XMaterial.matchXMaterial(item.getItem()).orElse(XMaterial.PAPER).parseItem();
            }
            ItemStack stack = items.get(0);
            stack.setAmount(Math.max(1, Math.min(item.getItemCount(), stack.getMaxStackSize())));
            return stack;
        }

        private String itemName(Transaction item) {
            List<ItemStack> items = item.getStacks();
            return items.isEmpty() ? StringUtil.humanize(item.getItem()) : ChatColor.stripColor(Text.itemName(items.get(0)));
        }

        private boolean atPlayerShop(Transaction item) {
            return TransactionSource.of(item.getSource()) == TransactionSource.PLAYER_SHOP;
        }

        private PlayerShop playerShopOf(Transaction item) {
            return atPlayerShop(item) ? shop.getPlayerShopsManager().getById(item.getShop()) : null;
        }

        private String shopName(Transaction item, PlayerShop found) {
            if (!atPlayerShop(item)) {
                return item.getShop();
            }
            if (found == null) {
                return Translations.t("editor.history.player-shop.removed")[0];
            }
            return Translations.t(found.hasName()
                ? "editor.history.player-shop.named" : "editor.history.player-shop.owned",
                "%owner%", found.getOwnerLabel(), "%name%", found.getName())[0];
        }

        private List<String> lore(Transaction item) {
            boolean buying = TransactionKind.BUY.name().equals(item.getKind());
            PlayerShop found = playerShopOf(item);
            LoreBuilder lore = LoreBuilder.builder(HistoryLayout.this)
                .description(Translatable.key(buying
                    ? "editor.history.row.bought" : "editor.history.row.sold",
                    "%amount%", item.getItemCount(), "%item%", itemName(item)))
                // The other player is each row's title, so they are not
                // repeated as a row in the attributes.
                .attribute(label("price"), Translations.t(buying
                    ? "editor.colored-price.buy" : "editor.colored-price.sell",
                    "%price%", price(item))[0])
                .attribute(label("shop"), shopName(item, found));
            if (atPlayerShop(item)) {
                // Active while the player shop still exists.
                lore.attribute(label("is-active"), Translations.t(found == null
                    ? "editor.history.player-shop.inactive" : "editor.history.player-shop.active")[0]);
            }
            lore.attribute(label("time"), Translatable.key("editor.history.time.ago", "%time%", ago(item.getTimestamp())));
            if (found != null) {
                lore.block(found.getLocationLabel(), true);
            }
            if (shop.getHistoryTools() != null && found != null) {
                lore
                    .actions(ClickAction.SELECT(ClickType.LEFT, label("player")),
                        new ClickAction(ClickType.SHIFT_LEFT, label("teleport")));
            } else if (shop.getHistoryTools() != null) {
                lore
                    .actions(ClickAction.SELECT(ClickType.LEFT, label("player")));
            }
            return lore.error(item::isReverted,
                    Translatable.key("editor.history.row.undone"))
                .build();
        }
    }

    private static final long[] SPANS = {
        TimeUnit.DAYS.toSeconds(1),
        TimeUnit.HOURS.toSeconds(1),
        TimeUnit.MINUTES.toSeconds(1),
        1L
    };
    private static final String[] UNITS = {"day", "hour", "minute", "second"};

    private final TransactionSource source;
    private HistoryFilter remembered;

    /** History without a fixed source. */
    public HistoryLayout(PhoenixShop plugin, ContainerLayout previous) {
        this(plugin, previous, null);
    }

    public HistoryLayout(PhoenixShop plugin, ContainerLayout previous, TransactionSource source) {
        super(plugin, Translatable.key(source == null ? "editor.titles.history" : "editor.titles.history-" + source.key()), previous);
        this.source = source;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new Ledger());

        HistoryFilter filter = filterOf(view);
        HistoryTools tools = shop.getHistoryTools();
        ComponentData player = createData(XMaterial.PLAYER_HEAD, title("history", "player"),
            description("history", "player", "%player%", playerLabel(filter)));
        ComponentData filters = createData(XMaterial.HOPPER, title("history", "filters"),
            description("history", "filters",
                "%shop%", HistoryFilter.shopLabel(filter),
                "%item%", HistoryFilter.itemLabel(filter.getItem()),
                "%kind%", HistoryFilter.kindLabel(filter.getKind()),
                "%range%", HistoryFilter.rangeLabel(filter.getRange())));
        ComponentData export = createData(XMaterial.PAPER, title("history", "export"),
            description("history", "export",
                "%player%", playerLabel(filter),
                "%shop%", HistoryFilter.shopLabel(filter),
                "%item%", HistoryFilter.itemLabel(filter.getItem()),
                "%kind%", HistoryFilter.kindLabel(filter.getKind()),
                "%range%", HistoryFilter.rangeLabel(filter.getRange())));

        // Without the tools the slots are shown as premium teasers.
        if (tools == null) {
            addPremiumOnly(view, SlotCompound.from(2, 6), player, "history-player");
            addPremiumOnly(view, SlotCompound.from(3, 6), filters, "history-filters");
            addPremiumOnly(view, SlotCompound.from(8, 6), export, "history-export");
        } else {
            addTools(view, tools, player, filters, export);
        }

        // The totals summarise the filtered ledger as a whole.
        addComponent(view, createComponent(SlotCompound.from(5, 1),
            createData(XMaterial.BOOK, title("history", "totals"), Translatable.literal(totalsLore(view, filter))))
            .setFixedPosition(true));

        startTicker(view);
    }

    private void addPremiumOnly(ContainerView view, SlotCompound slot, ComponentData data, String feature) {
        addComponent(view,
            teaser(createComponent(slot, data), feature)
                .setFixedPosition(true));
    }

    private void addTools(ContainerView view, HistoryTools tools, ComponentData player, ComponentData filters, ComponentData export) {
        addComponent(view, createComponent(SlotCompound.from(2, 6), player,
            Lists.newArrayList(
                ClickAction.SET(ClickType.LEFT, label("player")),
                ClickAction.CLEAR(ClickType.RIGHT, label("player"))),
            context -> {
                if (context.isRightClick()) {
                    select(view, filterOf(view).withPlayer(null, ""));
                    view.updateView();
                    return;
                }
                askForPlayer(view);
            })
                .setFixedPosition(true));

        addComponent(view, createComponent(SlotCompound.from(3, 6), filters,
            Lists.newArrayList(ClickAction.NAVIGATE, ClickAction.CLEAR(ClickType.RIGHT, label("filters"))),
            context -> {
                HistoryFilter current = filterOf(view);
                if (context.isRightClick()) {
                    // Clears every filter but the source and the player.
                    select(view, HistoryFilter.ALL.withSource(source)
                        .withPlayer(current.getPlayer(), current.getPlayerName()));
                    view.updateView();
                    return;
                }
                tools.openFilters(this, current, context.getViewer());
            })
                .setFixedPosition(true));

        addComponent(view, createComponent(SlotCompound.from(8, 6), export,
            Lists.newArrayList(EditorFacade.select("export")),
            context -> tools.export(context.getViewer(), filterOf(view)))
                .setFixedPosition(true));
    }

    /** Whether the viewer left, or the view is closed and no longer shown. */
    private boolean gone(ContainerView view) {
        return !view.getViewer().isOnline() || (view.isClosed() && !shown(view));
    }

    @Override
    public void onClose(CloseViewContext context) {
        ContainerView view = context.getHolder();
        // Deferred one tick, so the inventory shown next can be checked.
        shop.getScheduler().runSync(view.getViewer(), () -> {
            if (view.getViewer().isOnline() && shown(view)) {
                return;
            }
            Ticker ticker = view.getMetadataOrNull(TICKER_KEY, Ticker.class);
            if (ticker != null) {
                ticker.stop();
            }
        }, 1L);
    }

    /** The last filter chosen, used when the view has none of its own. */
    public void remember(HistoryFilter filter) {
        remembered = filter;
    }

    private void select(ContainerView view, HistoryFilter filter) {
        remember(filter);
        view.setMetadata(FILTER_KEY, filter, true);
        view.setMetadata(String.format(PaginatedList.CURRENT_PAGE_KEY, getId() + ".1"), 1, true);
    }

    private void askForPlayer(ContainerView view) {
        Player viewer = view.getViewer();
        HistoryFilter filter = filterOf(view);
        java.util.function.Consumer<String> answer = input ->
            shop.getScheduler().runSync(viewer, () -> answered(view, input));
        viewer.closeInventory();
        if (VersionUtils.isPaperServer() && ServerVersion.isGreaterEqualThan(ServerVersion.v1_21_R7)) {
            DialogUtil.askForInput(viewer,
                plain("editor.history.player.dialog.title"),
                plain("editor.history.player.dialog.field"),
                plain("editor.history.player.dialog.prompt"),
                filter.getPlayer() == null ? "" : filter.getPlayerName(),
                answer);
            return;
        }
        TextReader.askForInput(Translations.getProvider(), viewer, answer);
    }

    private void answered(ContainerView view, String input) {
        Player viewer = view.getViewer();
        if (!viewer.isOnline()) {
            return;
        }
        String name = input == null ? null : ChatColor.stripColor(input).trim();
        // Blank clears the player; anything else must be a known player.
        if (name != null && name.isEmpty()) {
            select(view, filterOf(view).withPlayer(null, ""));
        } else if (name != null) {
            OfflinePlayer found = HistoryFilter.playerNamed(name);
            if (found == null) {
                viewer.sendMessage(Translations.t("editor.history.player.not-found", "%player%", name));
            } else {
                select(view, filterOf(view).withPlayer(found.getUniqueId(), found.getName() == null ? name : found.getName()));
            }
        }
        open(view);
    }

    private String plain(String key) {
        return Translations.t(Translatable.key(key).colorless())[0];
    }

    private HistoryFilter filterOf(ContainerView view) {
        // Falls back to the remembered filter, then to everything of this source.
        return view.getMetadata(FILTER_KEY, remembered != null ? remembered : HistoryFilter.ALL.withSource(source));
    }

    /** Whether the viewer's open inventory is this view. */
    private boolean shown(ContainerView view) {
        return view.getViewer().getOpenInventory().getTopInventory().getHolder() == view;
    }

    private void load(ContainerView view, HistoryFilter filter, int offset, int limit) {
        Request request = new Request(filter, offset);
        synchronized (view) {
            if (request.equals(view.getMetadataOrNull(LOADING_KEY, Request.class))) {
                return;
            }
            view.setMetadata(LOADING_KEY, request, true);
        }
        shop.getScheduler().runAsync(() -> {
            // The page and its totals read the same filter, so the totals text
            // always agrees with the rows it summarises.
            TransactionStore store = shop.getTransactionStore();
            long since = filter.getRange().since();
            Page page = new Page(filter, offset, limit,
                store.find(filter.getSource(), filter.getPlayer(), filter.getShop(), filter.getKind(), filter.getItem(), since, limit, offset),
                store.count(filter.getSource(), filter.getPlayer(), filter.getShop(), filter.getKind(), filter.getItem(), since),
                store.totals(filter.getSource(), filter.getPlayer(), filter.getShop(), filter.getKind(), filter.getItem(), since));
            shop.getScheduler().runSync(view.getViewer(), () -> {
                synchronized (view) {
                    if (request.equals(view.getMetadataOrNull(LOADING_KEY, Request.class))) {
                        view.removeMetadata(LOADING_KEY);
                    }
                }
                if (gone(view)) {
                    return;
                }
                view.setMetadata(PAGE_KEY, page, true);
                refresh(view);
            });
        });
    }

    private void startTicker(ContainerView view) {
        // Guarded by the view's monitor so a view gets only one ticker.
        synchronized (view) {
            if (view.getMetadataOrNull(TICKER_KEY, Ticker.class) != null) {
                return;
            }
            Ticker ticker = new Ticker(view);
            view.setMetadata(TICKER_KEY, ticker, true);
            ticker.task = shop.getScheduler().scheduleSync(view.getViewer(), ticker, TICK_PERIOD, TICK_PERIOD);
        }
    }

    /** A row's price in its own stored currency. */
    private String price(Transaction item) {
        return money(item.getCurrency(), item.getPrice());
    }

    /** Item-backed currencies read by their own item, and missing ones by raw value. */
    private String money(String currencyId, double value) {
        if (currencyId != null && currencyId.startsWith("item:")) {
            return Translations.t("player-shops.item-price",
                "%amount%", Amounts.format(value),
                "%item%", currencyId.substring("item:".length()))[0];
        }
        Currency currency = shop.getCurrencies().get(currencyId);
        return currency == null ? Amounts.format(value) : currency.getProvider().format(value);
    }

    /**
     * The description, then the totals of the filtered transactions once their
     * page is loaded; money is listed per currency.
     */
    private List<String> totalsLore(ContainerView view, HistoryFilter filter) {
        List<String> lore = new ArrayList<>();
        for (String line : Translations.t("editor.history.totals.description")) {
            lore.add(line.isEmpty() || line.indexOf(ChatColor.COLOR_CHAR) >= 0
                ? line : ChatColor.GRAY + line);
        }
        lore.add("");
        Page page = view.getMetadataOrNull(PAGE_KEY, Page.class);
        if (page == null || !page.filter.equals(filter)) {
            lore.add(Translations.t("editor.history.totals.loading")[0]);
            return lore;
        }
        int transactions = 0;
        long bought = 0;
        long sold = 0;
        List<String> amounts = new ArrayList<>();
        for (TransactionTotal total : page.totals) {
            boolean buying = TransactionKind.BUY.name().equals(total.getKind());
            transactions += total.getTransactions();
            if (buying) {
                bought += total.getItems();
            } else {
                sold += total.getItems();
            }
            amounts.add(Translations.t(buying
                ? "editor.history.totals.spent" : "editor.history.totals.earned",
                "%money%", money(total.getCurrency(), total.getMoney()))[0]);
        }
        lore.add(Translations.t("editor.history.totals.transactions",
            "%transactions%", String.valueOf(transactions))[0]);
        lore.add(Translations.t("editor.history.totals.bought", "%items%", String.valueOf(bought))[0]);
        lore.add(Translations.t("editor.history.totals.sold", "%items%", String.valueOf(sold))[0]);
        lore.addAll(amounts);
        return lore;
    }

    private String playerLabel(HistoryFilter filter) {
        return filter.getPlayer() == null
            ? Translations.t("editor.history.player.everyone")[0] : filter.getPlayerName();
    }

    /** Translated time since the timestamp, in the largest unit that fits. */
    private Translatable ago(long timestamp) {
        long seconds = secondsSince(timestamp);
        int scale = scaleOf(seconds);
        return unit(seconds / SPANS[scale], UNITS[scale]);
    }

    /** A row's age in seconds, never negative. */
    private static long secondsSince(long timestamp) {
        return Math.max(0, (System.currentTimeMillis() - timestamp) / 1000);
    }

    private static int scaleOf(long seconds) {
        for (int scale = 0; scale < SPANS.length - 1; scale++) {
            if (seconds >= SPANS[scale]) {
                return scale;
            }
        }
        return SPANS.length - 1;
    }

    /**
     * A fingerprint of what the loaded rows show: the page itself, then per row
     * its age unit and value, its reverted state and, for player shops, the shop
     * found for it. Ticks between visible changes read unchanged.
     */
    private String face(ContainerView view) {
        Page page = view.getMetadataOrNull(PAGE_KEY, Page.class);
        StringBuilder face = new StringBuilder().append(System.identityHashCode(page));
        if (page == null) {
            return face.toString();
        }
        for (Transaction item : page.rows) {
            long seconds = secondsSince(item.getTimestamp());
            int scale = scaleOf(seconds);
            face.append('|').append(scale).append(':').append(seconds / SPANS[scale])
                .append(':').append(item.isReverted());
            if (TransactionSource.of(item.getSource()) == TransactionSource.PLAYER_SHOP) {
                face.append(':').append(System.identityHashCode(
                    shop.getPlayerShopsManager().getById(item.getShop())));
            }
        }
        return face.toString();
    }

    private Translatable unit(long value, String unit) {
        return Translatable.key(
            "editor.history.time." + unit + (value == 1 ? "" : "s"), "%value%", value);
    }
}
