package com.norsavo.phoenixshop.storage;

import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.configurations.DatabaseSettings;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.lib.common.services.Services;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.DatabaseRepository;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseTable;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.storage.models.LeaderboardEntry;
import com.norsavo.phoenixshop.storage.models.LeaderboardStat;
import com.norsavo.phoenixshop.storage.models.Transaction;
import com.norsavo.phoenixshop.storage.models.TransactionSource;
import com.norsavo.phoenixshop.storage.models.TransactionTotal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Every player transaction, kept in the plugin's own table. Recording never blocks:
 * the row is handed to the repository to be written later, or queued on an open
 * batch. The read methods query the database directly.
 *
 * Retention is enforced on a timer: History-Keep-Days prunes older rows.
 */
@RequiredArgsConstructor
public class TransactionStore {

    /**
     * The scheduler counts in ticks, 20 to a second, so the first prune runs 1,200 ticks (one
     * minute) after load.
     */
    private static final long PRUNE_DELAY = 20L * 60L;
    /**
     * The period is 72,000 ticks, so the prune repeats once an hour.
     */
    private static final long PRUNE_PERIOD = 20L * 60L * 60L;
    /** MySQL's "duplicate key name" error code, raised when an index already exists. */
    private static final int DUPLICATE_INDEX = 1061;

    /**
     * Where the trade running on this thread is coming from. Set once around the
     * trade, it labels every transaction recorded below it. Absent means the shop.
     */
    private static final ThreadLocal<TransactionSource> SOURCE = new ThreadLocal<>();
    /** The open batch from {@link #batched}, or null while writing row by row. */
    private static final ThreadLocal<List<Transaction>> BATCH = new ThreadLocal<>();

    private final PhoenixShop plugin;
    private ItemKeys keys;
    @Getter
    private DatabaseProvider provider;
    private DatabaseRepository<Transaction> repository;
    private Task pruneTask;

    public void load() throws Exception {
        provider = Services.getDatabaseService().createProvider(plugin, chooseDatabase());
        repository = new DatabaseRepository<>(provider, Transaction.class);
        index();
        pruneTask = plugin.getScheduler().scheduleAsync(this::prune, PRUNE_DELAY, PRUNE_PERIOD);
    }

    /**
     * The configured storage, or the SQLite fallback when this edition can't use it.
     * The configured settings stay untouched; only the table prefix is carried over.
     */
    private DatabaseConfiguration chooseDatabase() {
        DatabaseConfiguration configured = plugin.getConfiguration().getDatabase();
        // The configured storage is used as-is on Premium, or whenever it already asks for SQLite.
        if (plugin.getEdition() == Edition.PREMIUM || "sqlite".equalsIgnoreCase(configured.getType()))
            return configured;
        plugin.getLogger().warn("config.yml asks for " + configured.getType()
                + ", but that is a Premium feature. Using SQLite instead; your settings were left alone.");
        // The fallback starts from default settings and copies only the table prefix, so the same
        // table name is used.
        DatabaseSettings fallback = new DatabaseSettings();
        fallback.setTablePrefix(configured.getTablePrefix());
        return fallback;
    }

    public void unload() {
        // The prune timer is cancelled before the provider closes, so the next tick cannot run
        // against a closed database.
        if (pruneTask != null) {
            pruneTask.cancel();
            pruneTask = null;
        }
        if (provider == null)
            return;
        try {
            provider.close();
        } catch (SQLException e) {
            plugin.getLogger().error("Could not close the database", e);
        }
        // Clearing the provider and repository makes record() and prune() no-ops after unload.
        provider = null;
        repository = null;
    }

    /**
     * Records a shop transaction. The row is handed to the repository (or the open
     * batch) and this returns immediately. The player's name is stored with it.
     *
     * @param moved what actually changed hands. Empty/null means the shop item's whole
     *              lot moved, and the row falls back to the item and its lot size.
     */
    public void record(Player player, String shop, ShopItem item, TransactionKind kind,
                       int amount, double price, String currency, List<ItemStack> moved) {
        // Before load() or after unload(), the trade is dropped without a row being written.
        if (repository == null)
            return;
        List<ItemStack> stacks = pack(moved);
        boolean buying = kind == TransactionKind.BUY;

        Transaction row = new Transaction();
        // Each row gets its own lock object.
        row.setLock(new Object());
        row.setPlayerUuid(player.getUniqueId().toString());
        row.setPlayerName(player.getName());
        row.setShop(shop);
        // With no stacks, the item comes from the shop item itself: the buy build for BUY, and the
        // sell build for every other kind.
        row.setItem(itemKey(stacks.isEmpty()
                ? (buying ? item.build() : item.buildSellItem())
                : stacks.get(0)));
        row.setStacks(stacks);
        row.setKind(kind.name());
        row.setAmount(amount);
        // With no stacks, the count is the lot size times the amount. A lot of 16 bought 3 times
        // records 48 items.
        row.setItemCount(stacks.isEmpty() ? item.getLot(buying) * amount : itemsIn(stacks));
        row.setPrice(price);
        row.setCurrency(currency);
        row.setTimestamp(System.currentTimeMillis());
        TransactionSource source = SOURCE.get();
        // An unlabelled thread records SHOP, which matches how the source() filter treats
        // unlabelled rows.
        row.setSource((source != null ? source : TransactionSource.SHOP).name());
        insert(row);
    }

    /**
     * Records a player-shop trade, written through the same {@link #insert} as
     * {@link #record}.
     *
     * @param moved what actually changed hands. Empty/null records the item as AIR.
     */
    public void recordPlayerShop(Player player, String shopId,
                                 TransactionKind kind, int itemCount, double price, String currency,
                                 List<ItemStack> moved) {
        if (repository == null)
            return;
        List<ItemStack> stacks = pack(moved);

        Transaction row = new Transaction();
        row.setLock(new Object());
        row.setPlayerUuid(player.getUniqueId().toString());
        row.setPlayerName(player.getName());
        row.setShop(shopId);
        // An empty trade is filed as AIR, and items() leaves AIR keys out.
        row.setItem(stacks.isEmpty() ? org.bukkit.Material.AIR.name() : itemKey(stacks.get(0)));
        row.setStacks(stacks);
        row.setKind(kind.name());
        row.setAmount(itemCount);
        row.setItemCount(itemCount);
        row.setPrice(price);
        // A null currency is stored as an empty string, which the rankings count as "money".
        row.setCurrency(currency == null ? "" : currency);
        row.setTimestamp(System.currentTimeMillis());
        row.setSource(TransactionSource.PLAYER_SHOP.name());
        insert(row);
    }

    /**
     * The key the history files an item under: the custom item id when there is one,
     * the material otherwise.
     */
    public String itemKey(ItemStack stack) {
        // The key resolver is created on first use, not at construction.
        if (keys == null)
            keys = new ItemKeys(plugin.getHookRegistry());
        ItemKey key = keys.of(stack);
        return key.isCustom() ? key.getId() : stack.getType().name();
    }

    /**
     * Runs {@code action} with every transaction written from this thread labelled
     * {@code source}. Nests safely, and always restores the previous label - a trade
     * that throws must not leave the next one wearing this one's label.
     *
     * @param source where the trade comes from
     * @param action the trading itself
     * @return whatever {@code action} returns
     */
    public <T> T during(TransactionSource source, Supplier<T> action) {
        TransactionSource previous = SOURCE.get();
        SOURCE.set(source);
        try {
            return action.get();
        } finally {
            // If there was no label before, the thread-local is removed instead of being set to
            // null, so nothing lingers on a pooled thread.
            if (previous == null)
                SOURCE.remove();
            else
                SOURCE.set(previous);
        }
    }

    /**
     * Runs {@code action} and writes every transaction it produces as one batch.
     *
     * <p>Trades inside the batch queue in memory and are written together when it
     * closes. Batches nest: an inner call adds to the outer batch, and only the
     * outermost call writes.</p>
     */
    public <T> T batched(Supplier<T> action) {
        // A nested call is already inside an open batch. Its rows join that batch, and the
        // outermost call writes them.
        if (BATCH.get() != null)
            return action.get();
        List<Transaction> rows = new ArrayList<>();
        BATCH.set(rows);
        try {
            return action.get();
        } finally {
            // The batch is cleared before flushing so that a single-row flush goes through
            // insert() to the repository instead of being queued back onto the list that is being
            // flushed.
            BATCH.remove();
            // This sits in finally, so rows queued before the action threw are still written.
            flush(rows);
        }
    }

    private void flush(List<Transaction> rows) {
        if (rows.isEmpty() || repository == null)
            return;
        // A lone row takes the repository's usual path, and only two or more rows go through a
        // hand-built JDBC batch.
        if (rows.size() == 1) {
            insert(rows.get(0));
            return;
        }
        // The batch is written on the repository's own pool, so the caller never waits on the
        // database, and a failure is only logged.
        CompletableFuture.runAsync(() -> {
            try {
                insertAll(rows);
            } catch (SQLException | RuntimeException e) {
                plugin.getLogger().error("Could not write " + rows.size() + " transactions", e);
            }
        }, DatabaseRepository.THREAD_POOL);
    }

    /** Queues onto the open batch, or writes a row of its own when there isn't one. */
    private void insert(Transaction row) {
        List<Transaction> batch = BATCH.get();
        // When a batch is open on this thread, the row waits in memory and is written when the
        // outermost batched() call returns.
        if (batch != null) {
            batch.add(row);
            return;
        }
        // Only failures are logged here. The caller has already moved on.
        repository.insertLater(row).whenComplete((done, error) -> {
            if (error != null)
                plugin.getLogger().error("Could not write a transaction", error);
        });
    }

    /**
     * Writes rows as one JDBC batch in a single transaction.
     *
     * @param rows what to write; an empty list is a no-op
     * @return how many rows went down
     * @throws SQLException when the write fails; the transaction is rolled back
     */
    public int insertAll(List<Transaction> rows) throws SQLException {
        if (provider == null || rows.isEmpty())
            return 0;
        String sql = "INSERT INTO `" + table() + "` (`PlayerUuid`, `PlayerName`, `Shop`, `Item`, `ItemData`,"
                + " `Kind`, `Amount`, `ItemCount`, `Price`, `Currency`, `Timestamp`, `Reverted`, `Source`)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = provider.getDataSource().getConnection()) {
            // The connection's autocommit setting is remembered and restored in finally, so the
            // connection goes back to the data source in the state it was handed out.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Transaction row : rows) {
                    statement.setString(1, row.getPlayerUuid());
                    statement.setString(2, row.getPlayerName() == null ? "" : row.getPlayerName());
                    statement.setString(3, row.getShop());
                    statement.setString(4, row.getItem());
                    statement.setString(5, row.getItemData() == null ? "" : row.getItemData());
                    statement.setString(6, row.getKind());
                    statement.setInt(7, row.getAmount());
                    statement.setInt(8, row.getItemCount());
                    statement.setDouble(9, row.getPrice());
                    statement.setString(10, row.getCurrency() == null ? "" : row.getCurrency());
                    statement.setLong(11, row.getTimestamp());
                    statement.setBoolean(12, row.isReverted());
                    // The stored source name goes through TransactionSource.of, so whatever the
                    // row holds is written as a known enum name.
                    statement.setString(13, TransactionSource.of(row.getSource()).name());
                    statement.addBatch();
                }
                statement.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                // A failed batch is rolled back as a whole, so either every row is written or none
                // are.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
        return rows.size();
    }

    /**
     * Merges similar stacks of a trade, then cuts each merged stack into pieces no
     * larger than its max stack size. Null, air and empty stacks are skipped.
     *
     * <p>Order of first appearance, so a row reads the way the trade did.</p>
     */
    static List<ItemStack> pack(List<ItemStack> moved) {
        List<ItemStack> merged = new ArrayList<>();
        if (moved == null)
            return merged;
        for (ItemStack stack : moved) {
            if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0)
                continue;
            ItemStack same = null;
            for (ItemStack kept : merged) {
                if (kept.isSimilar(stack)) {
                    same = kept;
                    break;
                }
            }
            if (same == null)
                merged.add(stack.clone());
            else
                same.setAmount(same.getAmount() + stack.getAmount());
        }
        List<ItemStack> packed = new ArrayList<>();
        for (ItemStack stack : merged) {
            // The floor of 1 keeps the loop below finite when an item reports a max stack size of
            // 0 or less.
            int limit = Math.max(1, stack.getMaxStackSize());
            int left = stack.getAmount();
            // For example, 100 items with a max stack size of 64 become two pieces, 64 and 36.
            while (left > 0) {
                ItemStack part = stack.clone();
                part.setAmount(Math.min(limit, left));
                left -= part.getAmount();
                packed.add(part);
            }
        }
        return packed;
    }

    static int itemsIn(List<ItemStack> stacks) {
        int total = 0;
        for (ItemStack stack : stacks)
            total += stack.getAmount();
        return total;
    }

    /** Newest first. */
    public List<Transaction> find(UUID player, String shop, int limit, int offset) {
        return find(player, shop, null, null, 0, limit, offset);
    }

    /**
     * @param kind a TransactionKind name, or null for every kind
     * @param item the item key to match, or null for every item
     * @param since earliest timestamp to include, or 0 for all of it
     */
    public List<Transaction> find(UUID player, String shop, String kind, String item, long since,
                                  int limit, int offset) {
        return find(null, player, shop, kind, item, since, limit, offset);
    }

    /**
     * The read behind every history view, newest first. A null {@code source} keeps
     * to {@link #serverTradesOnly()}.
     */
    public List<Transaction> find(TransactionSource source, UUID player, String shop, String kind,
                                  String item, long since, int limit, int offset) {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM `").append(table()).append("`");
        where(sql, values, source, player, shop, kind, item, since);
        sql.append(" ORDER BY `Timestamp` DESC LIMIT ? OFFSET ?");
        values.add(limit);
        values.add(offset);
        return query(sql.toString(), values);
    }

    /** The highest row id on the books, or 0 when there isn't one. */
    public long latestId() {
        return number("SELECT MAX(`Id`) FROM `" + table() + "`", new ArrayList<>());
    }

    /** Every row with an id above {@code id}, oldest first, capped at {@code limit}. */
    public List<Transaction> after(long id, int limit) {
        List<Object> values = new ArrayList<>();
        values.add(id);
        values.add(limit);
        return query("SELECT * FROM `" + table() + "` WHERE `Id` > ? ORDER BY `Id` LIMIT ?", values);
    }

    /**
     * Every row with an id above {@code afterId} and dated {@code from} or later,
     * ordered by id, capped at {@code limit}.
     */
    public List<Transaction> since(long from, long afterId, int limit) {
        List<Object> values = new ArrayList<>();
        values.add(from);
        values.add(afterId);
        values.add(limit);
        return query("SELECT * FROM `" + table() + "` WHERE `Timestamp`>=? AND `Id` > ?"
                + " ORDER BY `Id` LIMIT ?", values);
    }

    /** How many rows {@link #after} would return without a limit, counted instead of read. */
    public long countAfter(long id) {
        List<Object> values = new ArrayList<>();
        values.add(id);
        return number("SELECT COUNT(*) FROM `" + table() + "` WHERE `Id` > ?", values);
    }

    /**
     * How many transactions match the same filters find uses - the number a paginated
     * view needs to know where the last page is.
     *
     * @return the count, or 0 when the database can't be reached
     */
    public int count(UUID player, String shop) {
        return count(player, shop, null, null, 0);
    }

    public int count(UUID player, String shop, String kind, String item, long since) {
        return count(null, player, shop, kind, item, since);
    }

    public int count(TransactionSource source, UUID player, String shop, String kind,
                     String item, long since) {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM `").append(table()).append("`");
        where(sql, values, source, player, shop, kind, item, since);
        return (int) number(sql.toString(), values);
    }

    /**
     * Every item key the history holds for these filters, once each, in alphabetical
     * order, mapped to a sample stack decoded from its stored item data (or null).
     * AIR and empty keys are left out.
     */
    public Map<String, ItemStack> items(TransactionSource source, UUID player, String shop) {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT `Item`, MAX(`ItemData`) AS Sample FROM `")
                .append(table()).append("`");
        where(sql, values, source, player, shop, null, null, 0L);
        sql.append(" GROUP BY `Item` ORDER BY `Item`");
        Map<String, ItemStack> items = new LinkedHashMap<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql.toString(), values);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                String name = result.getString("Item");
                // Rows with no item key, or filed as AIR, are left out of the list.
                if (name == null || name.isEmpty() || org.bukkit.Material.AIR.name().equals(name))
                    continue;
                // MAX(ItemData) picks one stored value for each key, which is used as the sample.
                items.put(name, sample(result.getString("Sample")));
            }
        } catch (SQLException e) {
            plugin.getLogger().error("Could not list the traded items", e);
        }
        return items;
    }

    /** The first stack decoded from stored item data, or null when there is none. */
    private static ItemStack sample(String data) {
        if (data == null || data.isEmpty())
            return null;
        Transaction row = new Transaction();
        row.setItemData(data);
        row.setItemCount(1);
        List<ItemStack> moved = row.getStacks();
        return moved.isEmpty() ? null : moved.get(0);
    }

    /**
     * The books, added up: one row per currency and kind, with how many transactions
     * happened, how many items and how much money moved.
     *
     * <p>Reverted rows are excluded.</p>
     *
     * @return one row per currency and kind, or an empty list when the database
     *         can't be reached
     */
    public List<TransactionTotal> totals(UUID player, String shop, String kind, String item, long since) {
        return totals(null, player, shop, kind, item, since);
    }

    public List<TransactionTotal> totals(TransactionSource source, UUID player, String shop,
                                         String kind, String item, long since) {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT `Currency`, `Kind`,"
                + " COUNT(*) AS Transactions, SUM(`ItemCount`) AS Items, SUM(`Price`) AS Money"
                + " FROM `").append(table()).append("`");
        where(sql, values, source, player, shop, kind, item, since);
        // and() adds AND when where() has already opened a WHERE clause, or starts one otherwise,
        // so reverted rows are excluded either way.
        and(sql).append(" `Reverted`=0 GROUP BY `Currency`, `Kind`");
        List<TransactionTotal> totals = new ArrayList<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql.toString(), values);
             ResultSet result = statement.executeQuery()) {
            while (result.next())
                totals.add(new TransactionTotal(result.getString("Currency"), result.getString("Kind"),
                        result.getInt("Transactions"), result.getLong("Items"), result.getDouble("Money")));
        } catch (SQLException e) {
            plugin.getLogger().error("Could not add up transactions", e);
        }
        return totals;
    }

    /**
     * The leaderboard, best first, capped at {@code limit}. Each player's name is the
     * one on their newest row.
     *
     * <p>Reverted rows are excluded. Ties break on the player id - the same order
     * {@link #rank} counts in.</p>
     *
     * @param stat which toplist
     * @param shop a shop id to scope to (null = every shop)
     * @param currency the currency to rank in (null = every currency)
     * @param limit how many rows to keep
     * @return best first, bounded by {@code limit}
     */
    public List<LeaderboardEntry> top(LeaderboardStat stat, String shop, String currency, int limit) {
        String table = table();
        List<Object> values = new ArrayList<>();
        StringBuilder grouped = new StringBuilder("SELECT `PlayerUuid`, SUM(").append(stat.getSummed())
                .append(") AS Total FROM `").append(table).append("`");
        ranked(grouped, values, stat, shop, currency);
        // The HAVING clause drops players whose sum is not positive. The LIMIT applies to the
        // grouped list before names are attached.
        grouped.append(" GROUP BY `PlayerUuid` HAVING SUM(").append(stat.getSummed())
                .append(")>0 ORDER BY Total DESC, `PlayerUuid` LIMIT ?");
        values.add(limit);
        // Names come off each player's own newest row with a name.
        String sql = "SELECT g.`PlayerUuid`, g.Total, (SELECT n.`PlayerName` FROM `" + table
                + "` n WHERE n.`PlayerUuid`=g.`PlayerUuid` AND n.`PlayerName`<>'' ORDER BY"
                + " n.`Timestamp` DESC, n.`Id` DESC LIMIT 1) AS Name FROM (" + grouped
                + ") g ORDER BY g.Total DESC, g.`PlayerUuid`";
        List<LeaderboardEntry> entries = new ArrayList<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, values);
             ResultSet result = statement.executeQuery()) {
            while (result.next())
                entries.add(new LeaderboardEntry(result.getString("PlayerUuid"),
                        result.getString("Name"), result.getDouble("Total")));
        } catch (SQLException e) {
            plugin.getLogger().error("Could not rank the " + stat.id() + " leaderboard", e);
        }
        return entries;
    }

    /**
     * One player's place on the board: one plus the number of players ahead of them.
     *
     * @param stat which toplist
     * @param player whose place
     * @param shop a shop id to scope to (null = every shop)
     * @param currency the currency to rank in (null = every currency)
     * @return 1 at the top, and 0 when they've never scored at all
     */
    public int rank(LeaderboardStat stat, UUID player, String shop, String currency) {
        String table = table();
        List<Object> values = new ArrayList<>();
        StringBuilder own = new StringBuilder("SELECT SUM(").append(stat.getSummed()).append(") FROM `")
                .append(table).append("`");
        ranked(own, values, stat, shop, currency);
        and(own).append(" `PlayerUuid`=?");
        values.add(player.toString());
        double total = decimal(own.toString(), values);
        // Players whose total is zero or less are unranked. This matches top(), whose HAVING keeps
        // only totals above 0.
        if (total <= 0)
            return 0;
        values.clear();
        StringBuilder ahead = new StringBuilder("SELECT `PlayerUuid` FROM `").append(table).append("`");
        ranked(ahead, values, stat, shop, currency);
        // Ahead: a higher total, or the same total with an id that sorts first - the
        // same tie order the board uses.
        ahead.append(" GROUP BY `PlayerUuid` HAVING `PlayerUuid`<>? AND (SUM(").append(stat.getSummed())
                .append(")>? OR (SUM(").append(stat.getSummed()).append(")=? AND `PlayerUuid`<?))");
        values.add(player.toString());
        values.add(total);
        values.add(total);
        values.add(player.toString());
        // The result is the number of players ahead plus one. With nobody ahead, the player ranks
        // 1.
        return (int) number("SELECT COUNT(*) FROM (" + ahead + ") ahead", values) + 1;
    }

    /** The shared WHERE of a ranking read, reverts excluded. */
    private void ranked(StringBuilder sql, List<Object> values, LeaderboardStat stat,
                        String shop, String currency) {
        where(sql, values, null, null, shop, stat.getKind() == null ? null : stat.getKind().name(),
                null, 0L);
        // Reverted rows never count towards a leaderboard or a rank.
        and(sql).append(" `Reverted`=0");
        if (currency != null) {
            // Currencies compare case-insensitively.
            and(sql).append(" (LOWER(`Currency`)=?");
            // Both sides are lower-cased with Locale.ROOT, so the match does not depend on the
            // server's locale.
            values.add(currency.toLowerCase(Locale.ROOT));
            // Rows with no currency count as "money".
            if ("money".equalsIgnoreCase(currency))
                sql.append(" OR `Currency` IS NULL OR `Currency`=''");
            sql.append(')');
        }
    }

    /**
     * The player's most recent server trade within {@code window} milliseconds that
     * has not been reverted, or null.
     */
    public Transaction lastUndoable(UUID player, long window) {
        List<Object> values = new ArrayList<>();
        values.add(player.toString());
        // The window is counted back from now. A window of 60,000 only looks at trades from the
        // last minute.
        values.add(System.currentTimeMillis() - window);
        StringBuilder sql = new StringBuilder("SELECT * FROM `").append(table())
                .append("` WHERE `PlayerUuid`=? AND `Timestamp`>=? AND `Reverted`=0");
        // Player-shop rows are never undone here.
        source(sql, values, null);
        sql.append(" ORDER BY `Timestamp` DESC LIMIT 1");
        List<Transaction> found = query(sql.toString(), values);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Flags one transaction as reverted, and answers true only for the call that
     * actually flipped it: the UPDATE only matches a row that isn't reverted yet.
     */
    public boolean markReverted(Transaction row) {
        List<Object> values = new ArrayList<>();
        values.add(row.getId());
        // The UPDATE only matches a row whose flag is still 0, so when two callers race, exactly
        // one of them sees a count of 1.
        boolean marked = update("UPDATE `" + table() + "` SET `Reverted`=1 WHERE `Id`=? AND `Reverted`=0",
                values) == 1;
        if (marked && plugin.getDashboard() != null)
            plugin.getDashboard().event("transaction.reverted",
                    Collections.singletonMap("transaction", row.getId()));
        return marked;
    }

    /** Takes a revert flag back, for a reversal that was refused after all. */
    public void unmarkReverted(Transaction row) {
        List<Object> values = new ArrayList<>();
        values.add(row.getId());
        // The Reverted=1 guard makes a repeat call a no-op.
        update("UPDATE `" + table() + "` SET `Reverted`=0 WHERE `Id`=? AND `Reverted`=1", values);
    }

    /**
     * The condition that keeps player-shop rows out of a query. NULL-safe: a row
     * without a source counts as a server trade.
     */
    public static String serverTradesOnly() {
        // The enum name is inlined as a literal. Rows whose Source is NULL pass the filter.
        return "(`Source` IS NULL OR `Source`<>'" + TransactionSource.PLAYER_SHOP.name() + "')";
    }

    /** Filters by source: null means every server trade, SHOP also matches unlabelled rows. */
    private void source(StringBuilder sql, List<Object> values, TransactionSource source) {
        if (source == null) {
            and(sql).append(' ').append(serverTradesOnly());
        } else if (source == TransactionSource.SHOP) {
            // Unlabelled rows count as shop trades.
            and(sql).append(" (`Source` IS NULL OR `Source`='' OR `Source`=?)");
            values.add(source.name());
        } else {
            and(sql).append(" `Source`=?");
            values.add(source.name());
        }
    }

    /** Shared WHERE for the queries that honour the optional filters - every null one is skipped. */
    private void where(StringBuilder sql, List<Object> values, TransactionSource source, UUID player, String shop,
                       String kind, String item, long since) {
        source(sql, values, source);
        if (player != null) {
            and(sql).append(" `PlayerUuid`=?");
            values.add(player.toString());
        }
        if (shop != null) {
            and(sql).append(" `Shop`=?");
            values.add(shop);
        }
        if (kind != null) {
            and(sql).append(" `Kind`=?");
            values.add(kind);
        }
        if (item != null) {
            and(sql).append(" `Item`=?");
            values.add(item);
        }
        // A since of 0 or less adds no time filter.
        if (since > 0) {
            and(sql).append(" `Timestamp`>=?");
            values.add(since);
        }
    }

    /** Starts the WHERE when there's nothing before it, otherwise separates the next condition. */
    private StringBuilder and(StringBuilder sql) {
        // and() looks for " WHERE " in the text built so far. That works because each builder
        // holds a single query level; top() and rank() build their subqueries in separate
        // builders.
        return sql.append(sql.indexOf(" WHERE ") < 0 ? " WHERE" : " AND");
    }

    private void prune() {
        int days = plugin.getConfiguration().getHistoryKeepDays();
        // A keep-days value of zero or less keeps the history forever.
        if (days <= 0 || provider == null)
            return;
        List<Object> values = new ArrayList<>();
        // The arithmetic is done in long. Thirty days is 2,592,000,000 ms, which is more than an
        // int can hold.
        values.add(System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L);
        update("DELETE FROM `" + table() + "` WHERE `Timestamp`<?", values);
    }

    /**
     * Creates the indexes the read path filters and sorts by. Each runs on its own;
     * an index that already exists on MySQL is ignored, other failures are logged.
     */
    private void index() {
        String table = table();
        String[][] keys = { { "time", "`Timestamp`" }, { "player", "`PlayerUuid`, `Timestamp`" },
                { "shop", "`Shop`, `Timestamp`" }, { "item", "`Item`, `Timestamp`" },
                { "source", "`Source`, `Timestamp`" } };
        try (Connection connection = provider.getDataSource().getConnection()) {
            // The database product name decides which CREATE INDEX form to use.
            boolean sqlite = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT)
                    .contains("sqlite");
            for (String[] index : keys) {
                try (Statement statement = connection.createStatement()) {
                    // SQLite takes IF NOT EXISTS; MySQL has no such clause, and on it a
                    // re-created index throws 1061 - the branch below is what swallows that.
                    statement.execute("CREATE INDEX " + (sqlite ? "IF NOT EXISTS " : "") + "`" + table + "_"
                            + index[0] + "` ON `" + table + "` (" + index[1] + ")");
                } catch (SQLException e) {
                    // On MySQL, an index that already exists is skipped. Any other error is
                    // logged, and the loop moves on to the next index.
                    if (!sqlite && e.getErrorCode() == DUPLICATE_INDEX)
                        continue;
                    plugin.getLogger().error("Could not index " + table, e);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().error("Could not index " + table, e);
        }
    }

    private String table() {
        return provider.formatTableName(Transaction.class.getAnnotation(DatabaseTable.class));
    }

    private List<Transaction> query(String sql, List<Object> values) {
        List<Transaction> rows = new ArrayList<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, values);
             ResultSet result = statement.executeQuery()) {
            while (result.next())
                rows.add(read(result));
        } catch (SQLException e) {
            plugin.getLogger().error("Could not read transactions", e);
        }
        return rows;
    }

    /** Runs a query that answers with a single number, defaulting to 0 on failure. */
    private long number(String sql, List<Object> values) {
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, values);
             ResultSet result = statement.executeQuery()) {
            // MAX over an empty table returns NULL, which getLong reads as 0. That is where
            // latestId() gets its 0.
            return result.next() ? result.getLong(1) : 0L;
        } catch (SQLException e) {
            plugin.getLogger().error("Could not count transactions", e);
            return 0L;
        }
    }

    /** As {@link #number}, for the rankings' running totals. */
    private double decimal(String sql, List<Object> values) {
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, values);
             ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getDouble(1) : 0D;
        } catch (SQLException e) {
            plugin.getLogger().error("Could not add up transactions", e);
            return 0D;
        }
    }

    /** Runs a write, answering with how many rows it touched (0 on failure). */
    private int update(String sql, List<Object> values) {
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, values)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().error("Could not update a transaction", e);
            return 0;
        }
    }

    private PreparedStatement prepare(Connection connection, String sql, List<Object> values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++)
            statement.setObject(i + 1, values.get(i));
        return statement;
    }

    private Transaction read(ResultSet result) throws SQLException {
        Transaction row = new Transaction();
        row.setLock(new Object());
        // The id is read with getInt. Ids beyond the int range would not fit here.
        row.setId(result.getInt("Id"));
        row.setPlayerUuid(result.getString("PlayerUuid"));
        row.setPlayerName(result.getString("PlayerName"));
        row.setShop(result.getString("Shop"));
        row.setItem(result.getString("Item"));
        row.setItemData(result.getString("ItemData"));
        row.setKind(result.getString("Kind"));
        row.setAmount(result.getInt("Amount"));
        row.setItemCount(result.getInt("ItemCount"));
        row.setPrice(result.getDouble("Price"));
        row.setCurrency(result.getString("Currency"));
        row.setTimestamp(result.getLong("Timestamp"));
        row.setReverted(result.getBoolean("Reverted"));
        row.setSource(result.getString("Source"));
        return row;
    }

}
