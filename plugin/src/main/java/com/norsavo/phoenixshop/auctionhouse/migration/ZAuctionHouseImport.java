/*
 * Imports zAuctionHouse auction data into an AuctionImportReport, reading the current database
 * schema before any older format. read uses MySQL or MariaDB when storage-type says so; otherwise
 * it tries each local database with the current schema and falls back to old tables, then old JSON
 * files, then the zAuctionHousev3 folder only when nothing newer matched. Every source turns its
 * records into plain maps, decodes the Base64 item stacks through decodeAll, and passes each
 * auction to list for an active single-stack listing or to toBin for claimable bin entries. Unpaid
 * sales become money entries. Keys such as "item:" plus the row id let report.isImported skip
 * records already imported.
 */
package com.norsavo.phoenixshop.auctionhouse.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * zAuctionHouse importer for the current database schema, the old database
 * schema and the old JSON storage.
 */
public class ZAuctionHouseImport extends AuctionImport {

    private static final String NAME = "zAuctionHouse";
    private static final String V3_FOLDER = "zAuctionHousev3";
    private static final String PREFIX = "zauctionhousev4_";
    private static final String OLD_PREFIX = "zauctionhouse_";
    // Prefix of a Base64 encoded Bukkit stream payload.
    private static final String MARKER_BUKKIT = "V2:";
    private static final String MARKER_NBT = "NBT:";
    /**
     * Values of the pending_publish column: a RESERVED row is skipped, and a COMMITTED row in the
     * LISTED state goes back to the seller's bin instead of being listed.
     */
    private static final int RESERVED = 1;
    private static final int COMMITTED = 2;
    /**
     * Pairs an old JSON file name with the state readOld applies to its rows when a row carries no
     * storage type of its own; readJson reads these files before data.json.
     */
    private static final String[][] OLD_FILES = {
            {"items.json", "STORAGE"}, {"buying_items.json", "BUY"}, {"expired_items.json", "EXPIRE"}};
    /**
     * Same states as OLD_FILES, but as sections of a single data.json object, which is read only
     * when none of the separate files holds an array.
     */
    private static final String[][] OLD_SECTIONS = {
            {"items", "STORAGE"}, {"buyingItems", "BUY"}, {"expiredItems", "EXPIRE"}};
    /**
     * Handed back unchanged by getIcon.
     */
    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZmZjNTA3ZTg3OWExOWM0ZGE3ZDJiYTY4ODk5Yjk3NWVhZmYzZWU0ZjZhMzBmYmEyMmVhODU2Mzk1NDgzYWQ5MCJ9fX0=";

    public ZAuctionHouseImport(File pluginsFolder) {
        super(pluginsFolder);
    }

    @Override
    public String getPluginName() {
        return NAME;
    }

    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public List<String> getFiles() {
        // Human-readable descriptions of the sources read searches, passed to the shared files
        // helper.
        return files("zAuctionHouse/*.db", "zAuctionHouse/config.yml (MySQL)", "zAuctionHouse/items.json", "zAuctionHousev3/*.db");
    }

    @Override
    public String getBids() {
        // Bids are never imported; the sources here only yield listings, bin items and money.
        return "none";
    }

    @Override
    public boolean isAvailable() {
        // A config.yml alone is enough, so a MySQL setup with no local data files still counts as
        // available. The v3 folder counts when it has a database, one of the old JSON files or
        // data.json.
        File folder = file("zAuctionHouse");
        File v3 = file(V3_FOLDER);
        return folder.isDirectory() && (new File(folder, "config.yml").isFile() || hasDatabase(folder)
                || new File(folder, "items.json").isFile() || new File(folder, "data.json").isFile())
                || v3.isDirectory() && (hasDatabase(v3) || hasOldFiles(v3));
    }

    @Override
    public void read(AuctionImportReport report) throws Exception {
        File folder = file("zAuctionHouse");
        YamlConfiguration config = yaml(new File(folder, "config.yml"));
        // Database settings: the shared database-configuration.yml wins, this
        // plugin's config section and the defaults are the fallbacks.
        YamlConfiguration global = yaml(new File(serverFolder(), "database-configuration.yml"));
        // With no config.yml the storage type is SQLITE. The value is uppercased, so "mysql" in
        // the config still selects the MySQL path.
        String type = config == null ? "SQLITE"
                : config.getString("storage-type", "SQLITE").toUpperCase(Locale.ROOT);
        String prefix = setting(config, global, "table-prefix", PREFIX);
        List<File> databases = databases(folder);
        boolean found = false;

        if ("MYSQL".equals(type) || "MARIADB".equals(type)) {
            // A non-numeric port makes parseInt throw inside the try, so it is reported as
            // database-unreadable rather than escaping read.
            try (Connection connection = mysql(
                    setting(config, global, "host", "localhost"),
                    Integer.parseInt(setting(config, global, "port", "3306")),
                    setting(config, global, "database", "zauctionhouse"),
                    setting(config, global, "user", "root"),
                    setting(config, global, "password", ""),
                    null)) {
                // The old tables are read only when the current schema's items table is missing,
                // so the same server is never imported from both layouts.
                if (!readCurrent(connection, prefix, report) && !readOld(connection, report)) {
                    report.skip("no-data");
                }
            } catch (Exception ex) {
                report.skip("database-unreadable", new String[]{"%database%", "MySQL", "%error%", firstLine(ex)});
            }
            // The MySQL path never looks at local database or JSON files, even when the connection
            // fails.
            return;
        }

        // Older data is only read when no current database was found, so
        // nothing is imported twice.
        for (File database : databases) {
            // The |= keeps the loop going after one database matches, so every local database copy
            // is read.
            found |= read(database, connection -> readCurrent(connection, prefix, report), report);
        }
        if (found) {
            // When the current schema was found, older sources are not imported; their presence
            // only adds a note telling the user they were left out.
            if (hasOldFiles(folder) || !databases.isEmpty() && hasOldTables(databases)
                    || hasDatabase(file(V3_FOLDER)) || hasOldFiles(file(V3_FOLDER))) {
                report.note("older-data-skipped");
            }
            return;
        }

        for (File database : databases) {
            found |= read(database, connection -> readOld(connection, report), report);
        }
        // Short-circuit order: JSON in the main folder is tried only if no old tables were found,
        // and the v3 folder only if that JSON produced nothing.
        if (!found && !readJson(folder, report) && !readV3(report)) {
            report.skip("no-data");
        }
    }

    private boolean readV3(AuctionImportReport report) throws Exception {
        File folder = file(V3_FOLDER);
        if (!folder.isDirectory()) {
            return false;
        }
        boolean found = false;
        // Databases in the v3 folder are read only with the old-schema reader.
        for (File database : databases(folder)) {
            found |= read(database, connection -> readOld(connection, report), report);
        }
        return found || readJson(folder, report);
    }

    /** Open the database copy, skipping it when it cannot be read at all. */
    private boolean read(File database, DatabaseReader reader, AuctionImportReport report) {
        // Any failure while copying or reading one file becomes a database-unreadable skip naming
        // that file, and returns false so the remaining databases are still tried.
        try {
            return withCopy(database, reader);
        } catch (Exception ex) {
            report.skip("database-unreadable", new String[]{"%database%", database.getName(), "%error%", firstLine(ex)});
            return false;
        }
    }

    private boolean hasOldTables(List<File> databases) {
        for (File database : databases) {
            try {
                // Returns true at the first database whose copy has an items table with the old
                // columns.
                if (withCopy(database, c -> oldTable(c) != null)) {
                    return true;
                }
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    private static boolean hasOldFiles(File folder) {
        for (String[] file : OLD_FILES) {
            if (new File(folder, file[0]).isFile()) {
                return true;
            }
        }
        // A data.json file also counts, since readJson falls back to it when the per-state files
        // are absent.
        return new File(folder, "data.json").isFile();
    }

    private static String setting(YamlConfiguration config, YamlConfiguration global, String key, String fallback) {
        String path = "database-configuration." + key;
        String local = config == null ? null : config.getString(path);
        String shared = global == null ? null : global.getString(path);
        // The shared file wins over this plugin's config. For example, a local host "db1" with no
        // shared host gives "db1"; when both are missing the fallback is used.
        String value = shared != null ? shared : local;
        return value == null ? fallback : value;
    }

    /** Current database schema with prefixed tables. */
    private boolean readCurrent(Connection connection, String prefix, AuctionImportReport report) throws Exception {
        // The item_type column identifies the current schema. Without it this returns false, so
        // the caller can try the old layout on the same connection.
        String items = table(connection, prefix + "items");
        if (items == null || !columns(connection, items).contains("item_type")) {
            return false;
        }

        // Seller display names by player id.
        Map<String, String> names = new HashMap<>();
        String players = table(connection, prefix + "players");
        if (players != null) {
            for (Map<String, Object> row : rows(connection, players)) {
                // Keys are lowercased because the lookup in the row reader uses UUID.toString(),
                // which is lowercase, so mixed-case stored ids still match.
                names.put(String.valueOf(text(row, "unique_id")).toLowerCase(Locale.ROOT), text(row, "name"));
            }
        }
        // Stacks belonging to each auction, grouped by item id.
        Map<String, List<Map<String, Object>>> stacks = new HashMap<>();
        String contents = table(connection, prefix + "auction_items");
        if (contents != null) {
            for (Map<String, Object> row : rows(connection, contents)) {
                // key() normalises ids, so an item_id of 5 read as a Long and an id of 5 read as
                // an Integer both group under "5".
                stacks.computeIfAbsent(key(row.get("item_id")), id -> new ArrayList<>()).add(row);
            }
        }

        for (Map<String, Object> row : rows(connection, items)) {
            // A missing storage_type becomes "NULL" through String.valueOf and is later reported
            // as state-unknown. DELETED rows are dropped silently.
            String state = String.valueOf(text(row, "storage_type")).toUpperCase(Locale.ROOT);
            if (!"DELETED".equals(state)) {
                readCurrent(row, state, stacks.get(key(row.get("id"))), names, report);
            }
        }

        // Only pending transactions are paid out; one with a claim token is
        // still being processed and is skipped. Each row is its own deposit.
        String transactions = table(connection, prefix + "transactions");
        if (transactions != null) {
            for (Map<String, Object> row : rows(connection, transactions)) {
                if (!"PENDING".equalsIgnoreCase(text(row, "status"))) {
                    continue;
                }
                String token = text(row, "claim_token");
                // A blank token counts as no token, so that transaction is still paid out.
                if (token != null && !token.trim().isEmpty()) {
                    report.skip("money-in-use");
                    continue;
                }
                UUID owner = uuid(text(row, "player_unique_id"));
                if (owner == null) {
                    report.skip("owner-unknown");
                    continue;
                }
                // Each transaction gets its own key from its id, so two pending payouts to one
                // player stay separate deposits.
                report.money("money:" + key(row.get("id")), owner, text(row, "economy_name"),
                        number(row, "value"), ClaimReason.SOLD, millis(row.get("created_at")));
            }
        }
        return true;
    }

    private void readCurrent(Map<String, Object> row, String state, List<Map<String, Object>> contents,
            Map<String, String> names, AuctionImportReport report) {
        // Every known stored state imports, not only "LISTED": an expired auction
        // keeps its unclaimed items, a sold one its bought item.
        String key = "item:" + key(row.get("id"));
        Object pending = row.get("pending_publish");
        // A missing column counts as 0, which matches neither RESERVED nor COMMITTED. The double
        // from number() is truncated to an int.
        int publish = pending == null ? 0 : (int) number(row, "pending_publish");
        // The already-imported check runs first, so a re-run reports every previously imported row
        // as already-imported, whatever else is wrong with it.
        if (report.isImported(key)) {
            report.skip("already-imported");
            return;
        }
        // An item still reserved for publishing is skipped.
        if (publish == RESERVED) {
            report.skip("reserved");
            return;
        }

        String type = text(row, "item_type");
        if (!"AUCTION".equalsIgnoreCase(type)) {
            report.skip("type-unsupported", new String[]{"%type%", String.valueOf(type)});
            return;
        }
        List<String> encoded = new ArrayList<>();
        if (contents != null) {
            // Sorts in place by numeric id so the stacks, and the part indexes toBin gives them,
            // come out in a stable order on every run.
            contents.sort(Comparator.comparingDouble(entry -> number(entry, "id")));
            for (Map<String, Object> entry : contents) {
                encoded.add(text(entry, "itemstack"));
            }
        }
        // A null result means decodeAll has already reported the skip.
        List<ItemStack> items = decodeAll(encoded, report);
        if (items == null) {
            return;
        }
        UUID seller = uuid(text(row, "seller_unique_id"));
        long created = millis(row.get("created_at"));
        switch (state) {
            // A purchased auction goes to the buyer's bin. A missing buyer id ends as an
            // owner-unknown skip inside toBin.
            case "PURCHASED" -> toBin(report, key, uuid(text(row, "buyer_unique_id")), items, ClaimReason.BOUGHT, created);
            case "EXPIRED" -> toBin(report, key, seller, items, ClaimReason.EXPIRED, created);
            case "LISTED" -> {
                // A committed but unpublished item goes back to the seller's bin.
                if (publish == COMMITTED) {
                    toBin(report, key, seller, items, ClaimReason.EXPIRED, created);
                    report.note("unpublished-returned");
                    break;
                }
                // A null seller looks up "" and finds no name; list then skips the row as
                // owner-unknown.
                list(report, key, seller, names.get(seller == null ? "" : seller.toString()),
                        items, text(row, "economy_name"), number(row, "price"), created, millis(row.get("expired_at")));
            }
            default -> report.skip("state-unknown", new String[]{"%state%", state});
        }
    }

    /** The old items table ({@code zauctionhouse_}), if it has the old columns. */
    private static String oldTable(Connection connection) throws Exception {
        // The old table name is fixed and does not use the configured table-prefix.
        String table = table(connection, "zauctionhouse_items");
        if (table == null) {
            return null;
        }
        Set<String> columns = columns(connection, table);
        // Both columns must exist; a table with this name but the current columns is not treated
        // as old.
        return columns.contains("auction_type") && columns.contains("expire_at") ? table : null;
    }

    private boolean readOld(Connection connection, AuctionImportReport report) throws Exception {
        String items = oldTable(connection);
        if (items == null) {
            return false;
        }
        for (Map<String, Object> row : rows(connection, items)) {
            // The raw storage_type is passed on; readOld uppercases it before choosing a case.
            readOld(row, String.valueOf(text(row, "storage_type")), report);
        }
        // need_money marks a sale whose money was not collected yet.
        String transactions = table(connection, "zauctionhouse_transactions");
        // Transactions are read only when the table has the need_money column that readOldMoney
        // checks.
        if (transactions != null && columns(connection, transactions).contains("need_money")) {
            for (Map<String, Object> row : rows(connection, transactions)) {
                readOldMoney(row, report);
            }
        }
        return true;
    }

    private void readOld(Map<String, Object> row, String state, AuctionImportReport report) {
        // The second name matches JSON rows, whose keys row() has lowercased.
        String id = text(row, "id", "uniqueid");
        if (id == null) {
            report.skip("item-unreadable");
            return;
        }
        String key = "item:" + id;
        if (report.isImported(key)) {
            report.skip("already-imported");
            return;
        }
        String encoded = text(row, "itemstack");
        // An INVENTORY row holds every stack on one line joined by ';'; other
        // rows hold a single stack.
        List<String> parts = new ArrayList<>();
        if ("INVENTORY".equalsIgnoreCase(text(row, "auction_type", "auctiontype"))
                && encoded != null && encoded.contains(";")) {
            // For example "A;B; ;" yields "A" and "B": blank pieces are dropped, and decode trims
            // the rest.
            for (String part : encoded.split(";")) {
                if (!part.trim().isEmpty()) {
                    parts.add(part);
                }
            }
        } else {
            // A null itemstack is still added, so decode returns null and the row is skipped as
            // item-unreadable.
            parts.add(encoded);
        }
        List<ItemStack> items = decodeAll(parts, report);
        if (items == null) {
            return;
        }
        UUID seller = uuid(text(row, "seller", "selleruniqueid"));
        // Old rows carry no creation time, so -1 is passed. STORAGE and any unrecognised state
        // fall to the default branch and become a listing.
        switch (state.toUpperCase(Locale.ROOT)) {
            case "BUY" -> toBin(report, key, uuid(text(row, "buyer", "buyeruniqueid")), items, ClaimReason.BOUGHT, -1);
            case "EXPIRE" -> toBin(report, key, seller, items, ClaimReason.EXPIRED, -1);
            default -> list(report, key, seller, text(row, "sellername"), items, text(row, "economy"),
                    number(row, "price"), -1, millis(first(row, "expire_at", "expireat")));
        }
    }

    private static void readOldMoney(Map<String, Object> row, AuctionImportReport report) {
        // A sale with its money already collected is ignored without being reported as a skip.
        if (!flag(row, "need_money", "needmoney")) {
            return;
        }
        UUID seller = uuid(text(row, "seller", "selleruniqueid"));
        if (seller == null) {
            report.skip("owner-unknown");
            return;
        }
        // Keyed by the transaction id, the same as current-schema money, so each sale is a
        // separate deposit.
        report.money("money:" + text(row, "id"), seller, text(row, "economy"), number(row, "price"),
                ClaimReason.SOLD, millis(first(row, "transaction_date", "transactiondate", "date")));
    }

    /** Old JSON storage: one file per state, or one data.json with a section per state. */
    private boolean readJson(File folder, AuctionImportReport report) throws Exception {
        boolean any = false;
        for (String[] file : OLD_FILES) {
            JsonElement root = json(new File(folder, file[0]));
            if (root != null && root.isJsonArray()) {
                any = true;
                readJsonItems(root.getAsJsonArray(), file[1], report);
            }
        }
        // data.json is consulted only when none of the per-state files held an array.
        if (!any) {
            JsonElement root = json(new File(folder, "data.json"));
            if (root != null && root.isJsonObject()) {
                for (String[] section : OLD_SECTIONS) {
                    JsonElement items = root.getAsJsonObject().get(section[0]);
                    if (items != null && items.isJsonArray()) {
                        any = true;
                        readJsonItems(items.getAsJsonArray(), section[1], report);
                    }
                }
            }
        }
        // transactions.json is read whether the items came from the separate files, data.json or
        // neither.
        JsonElement transactions = json(new File(folder, "transactions.json"));
        if (transactions != null && transactions.isJsonArray()) {
            for (JsonElement element : transactions.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    // Set for every object, even one readOldMoney ignores, so the folder counts as
                    // found and readV3 is not tried.
                    any = true;
                    readOldMoney(row(element.getAsJsonObject()), report);
                }
            }
        }
        return any;
    }

    private void readJsonItems(JsonArray items, String state, AuctionImportReport report) {
        for (JsonElement element : items) {
            if (!element.isJsonObject()) {
                continue;
            }
            Map<String, Object> row = row(element.getAsJsonObject());
            String stored = text(row, "storagetype", "storage_type");
            // A storage type stored in the record overrides the state implied by the file or
            // section it came from.
            readOld(row, stored == null ? state : stored, report);
        }
    }

    private static Map<String, Object> row(JsonObject object) {
        Map<String, Object> row = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            // Nested objects, arrays and JSON nulls are dropped, so such fields read as missing.
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            // Numbers stay Number objects so number() and key() handle them as database values do.
            Object plain = value.getAsJsonPrimitive().isNumber() ? (Object) value.getAsNumber()
                    : value.getAsJsonPrimitive().isBoolean() ? (Object) value.getAsBoolean() : value.getAsString();
            row.put(entry.getKey().toLowerCase(Locale.ROOT), plain);
        }
        return row;
    }

    /** One stack becomes a listing; a bundle goes back to the seller's bin. */
    private static void list(AuctionImportReport report, String key, UUID seller, String name,
                             List<ItemStack> items, String currency, double price, long created, long ends) {
        // The owner check comes first, so a bundle with no seller is skipped rather than sent to a
        // bin.
        if (seller == null) {
            report.skip("owner-unknown");
            return;
        }
        // For example an INVENTORY row with three stacks becomes three EXPIRED bin entries with
        // parts 0 to 2 under one key, instead of a listing.
        if (items.size() > 1) {
            toBin(report, key, seller, items, ClaimReason.EXPIRED, created);
            report.note("bundle-returned");
            return;
        }
        // nameOr receives the stored seller name, which may be null.
        report.listing(key, seller, nameOr(seller, name), items.get(0), currency, price, created, ends);
    }

    private static void toBin(AuctionImportReport report, String key, UUID owner, List<ItemStack> items,
                              ClaimReason reason, long created) {
        if (owner == null) {
            report.skip("owner-unknown");
            return;
        }
        // Every stack shares the auction's key and is told apart by its part index.
        for (int part = 0; part < items.size(); part++) {
            report.item(key, part, owner, items.get(part), reason, created);
        }
    }

    private static List<ItemStack> decodeAll(List<String> encoded, AuctionImportReport report) {
        List<ItemStack> items = new ArrayList<>();
        for (String text : encoded) {
            ItemStack item = decode(text);
            // All or nothing: one unreadable stack drops the whole auction with a single
            // item-unreadable skip, so no partial bundle is imported.
            if (!usable(item)) {
                report.skip("item-unreadable");
                return null;
            }
            items.add(item);
        }
        // An auction with no content rows, or an empty encoded list, is also reported as
        // unreadable.
        if (items.isEmpty()) {
            report.skip("item-unreadable");
            return null;
        }
        return items;
    }

    /** {@code V2:} wraps a Bukkit object stream; {@code NBT:} payloads are not supported. */
    private static ItemStack decode(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String payload = text.trim();
        // NBT payloads are rejected and counted as unreadable items.
        if (payload.startsWith(MARKER_NBT)) {
            return null;
        }
        // The marker is optional; text without it is decoded as plain Base64.
        if (payload.startsWith(MARKER_BUKKIT)) {
            payload = payload.substring(MARKER_BUKKIT.length());
        }
        try {
            // Invalid Base64 throws IllegalArgumentException, which is turned into null so
            // decodeAll reports the stack as unreadable.
            return bukkitStream(Base64.getDecoder().decode(payload), true);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static String key(Object id) {
        // Numbers use their long value, so 5, 5L and 5.0 all give "5". Other values are
        // stringified and trimmed, and a null id gives "null".
        if (id instanceof Number number) {
            return String.valueOf(number.longValue());
        }
        return String.valueOf(id).trim();
    }
}
