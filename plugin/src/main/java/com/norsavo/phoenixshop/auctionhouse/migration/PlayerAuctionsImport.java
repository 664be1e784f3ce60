/*
 * Reads PlayerAuctions data from its MySQL database when config.yml enables it, and otherwise from
 * its local database file. Each auction, expired or bundled item, backpack and offline earning is
 * handed to the AuctionImportReport. The connection-level read loads player names first, then
 * passes auction rows through readAuction and player rows through readPlayer. Item columns are
 * decoded by product and stacks, which rebuild Bukkit item maps under a class filter, and by
 * split, which breaks an amount into stacks. One Settings object, built per import from config.yml
 * and expansions.yml, supplies the table prefix, server name and currency mapping to every step.
 */
package com.norsavo.phoenixshop.auctionhouse.migration;

import com.norsavo.phoenixshop.auctionhouse.migration.playerauctions.ProductReader;
import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * Imports PlayerAuctions data: listings and bid auctions, expired and bundled
 * items, player backpacks and money earned while offline.
 */
public class PlayerAuctionsImport extends AuctionImport {

    private static final String NAME = "PlayerAuctions";
    private static final String DATABASE = "data/database.db";

    /**
     * Default table prefix, used when config.yml is missing or sets none; tables are looked up as
     * prefix plus "auctions" and "players".
     */
    private static final String PREFIX = "playerauctions_";
    private static final String ITEM_PRODUCT = "Item Product";
    private static final String VAULT = "Vault Currency";
    private static final String XP = "XP Currency";
    private static final String DEFAULT_VAULT = "vault";
    private static final String DEFAULT_XP = "xp";
    private static final String POSTGRESQL = "postgresql";

    /**
     * Separator inside a stored currency value; Settings.currency compares only the text before it
     * against the Vault and XP names.
     */
    private static final String INTERNAL = "±";
    private static final String PAPER = "paper";
    private static final String MODDED = "moddedItem";
    private static final String META = "meta";

    /**
     * Upper bound on how many stacks one product may be split into; a larger amount makes split
     * return null and the row is skipped.
     */
    private static final int MAX_STACKS = 64;

    /* Classes that serialized Bukkit item maps are made of. */
    private static final ObjectInputFilter ITEM_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;org.bukkit.**;com.google.common.collect.*;!*");

    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWNhODViNTIwZGE1MTE2OTY4M2FhYzg5ZWJlOTBhMWQxYzk2YTc3Nzg4YzZmNzFjZjgwMzI1Y2RkYjkyYzAzIn19fQ==";

    public PlayerAuctionsImport(File pluginsFolder) {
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
        return files(NAME + "/" + DATABASE, NAME + "/config.yml (MySQL)");
    }

    @Override
    public String getBids() {
        return "config";
    }

    @Override
    public boolean isAvailable() {
        File folder = file(NAME);
        // Either file makes the import available, but read decides which source is actually used.
        return new File(folder, DATABASE).isFile() || new File(folder, "config.yml").isFile();
    }

    @Override
    public void read(AuctionImportReport report) throws Exception {
        File folder = file(NAME);
        YamlConfiguration config = yaml(new File(folder, "config.yml"));
        YamlConfiguration expansions = yaml(new File(folder, "expansions.yml"));
        Settings settings = new Settings(config, expansions);

        // MySQL wins whenever it is enabled, even if a local database file also exists; this
        // branch always returns, so the local file is not consulted.
        if (config != null && config.getBoolean("settings.database.mysql.enabled", false)) {
            String server = config.getString("settings.database.mysql.server");
            // PostgreSQL is configured under the same section but is not read, so the whole import
            // is skipped with that reason.
            if (POSTGRESQL.equalsIgnoreCase(server)) {
                report.skip(POSTGRESQL);
                return;
            }
            try (Connection connection = mysql(
                    config.getString("settings.database.mysql.hostname", "localhost"),
                    config.getInt("settings.database.mysql.port", 3306),
                    config.getString("settings.database.mysql.database", "PlayerAuctions"),
                    config.getString("settings.database.mysql.username", "root"),
                    config.getString("settings.database.mysql.password", ""),
                    config.getString("settings.database.mysql.arguments")
            )) {
                // False means the auctions table was not found, which is reported as no data
                // rather than as an error.
                if (!read(connection, settings, report)) {
                    report.skip("no-data");
                }
            } catch (Exception exception) {
                // Any failure, including a connection error, ends the import with one skip that
                // carries the first line of the error.
                report.skip("database-unreadable", new String[]{"%database%", "MySQL", "%error%", firstLine(exception)});
            }
            return;
        }

        File database = new File(folder, DATABASE);
        if (!database.isFile()) {
            report.skip("no-data");
            return;
        }
        try {
            // The local file is read through withCopy with the same connection-level read, so both
            // sources share one code path.
            if (!withCopy(database, connection -> read(connection, settings, report))) {
                report.skip("no-data");
            }
        } catch (Exception exception) {
            report.skip("database-unreadable", new String[]{"%database%", database.getName(), "%error%", firstLine(exception)});
        }
    }

    private boolean read(Connection connection, Settings settings, AuctionImportReport report) throws Exception {
        // Without an auctions table nothing is imported; a missing players table only means no
        // names, backpacks or offline money.
        String auctions = table(connection, settings.prefix + "auctions");
        if (auctions == null) {
            return false;
        }
        String players = table(connection, settings.prefix + "players");

        List<Map<String, Object>> playerRows = players == null ? new ArrayList<>() : rows(connection, players);
        Map<String, String> names = new HashMap<>();
        for (Map<String, Object> row : playerRows) {
            // Keys are lowercased so lookups by UUID.toString, which prints lowercase hex, match
            // however the column was cased.
            names.put(String.valueOf(text(row, "uuid")).toLowerCase(Locale.ROOT), text(row, "name"));
        }

        // One timestamp for the whole pass, so every remaining duration is measured from the same
        // instant.
        long now = System.currentTimeMillis();
        for (Map<String, Object> row : rows(connection, auctions)) {
            readAuction(row, settings, names, now, report);
        }
        // Player rows are handled after all auctions, reusing the list already loaded for the name
        // map.
        for (Map<String, Object> row : playerRows) {
            readPlayer(row, settings, report);
        }
        return true;
    }

    private void readAuction(Map<String, Object> row, Settings settings, Map<String, String> names, long now, AuctionImportReport report) {
        String id = text(row, "id");
        // The entry key lets a repeated import recognise rows it has already written; the same key
        // is passed on to the report.
        String entry = "auction:" + id;
        if (report.isImported(entry)) {
            report.skip("already-imported");
            return;
        }

        String server = text(row, "server");
        if (!settings.isLocal(server)) {
            report.skip("other-server", new String[]{"%server%", server});
            return;
        }

        UUID seller = uuid(text(row, "uuid"));
        if (seller == null) {
            report.skip("owner-unknown");
            return;
        }

        // When product returns null it has already reported the reason, so no further skip is
        // needed here.
        List<ItemStack> stacks = product(first(row, "item"), report);
        if (stacks == null) {
            return;
        }

        long created = millis(row.get("date"));
        String currency = settings.currency(text(row, "currency"));

        // Expired rows go back to the seller.
        if (flag(row, "expired")) {
            toBin(report, entry, seller, stacks, ClaimReason.EXPIRED, created);
            return;
        }

        /* A listing holds a single stack, so a bundle is returned to the seller instead. */
        if (stacks.size() > 1) {
            toBin(report, entry, seller, stacks, ClaimReason.EXPIRED, created);
            report.note("bundle-returned");
            return;
        }

        double price = price(text(row, "price"));
        // The expire column is treated as time left rather than a date: 86400000 gives an end one
        // day after now, while zero or less gives -1.
        long length = (long) number(row, "expire");
        long ends = length > 0 ? now + length : -1L;
        String sellerName = nameOr(seller, names.get(seller.toString()));

        if (!flag(row, "bidding")) {
            report.listing(entry, seller, sellerName, stacks.get(0), currency, price, created, ends);
            return;
        }

        Bid bid = top(text(row, "bidder"), price);
        // A top bid from the seller is handled like no bid at all.
        if (bid == null || bid.bidder.equals(seller)) {
            report.auction(entry, seller, sellerName, stacks.get(0), currency, price, created, ends, null, null, 0);
        } else if (settings.held) {
            report.auction(entry, seller, sellerName, stacks.get(0), currency, price, created, ends,
                    bid.bidder, nameOr(bid.bidder, names.get(bid.bidder.toString())), bid.amount);
        } else {
            report.note("bids-dropped");
            report.auction(entry, seller, sellerName, stacks.get(0), currency, price, created, ends, null, null, 0);
        }
    }

    private void readPlayer(Map<String, Object> row, Settings settings, AuctionImportReport report) {
        UUID player = uuid(text(row, "uuid"));
        if (player == null) {
            return;
        }

        Object backpack = row.get("backpack");
        if (backpack != null) {
            readBackpack(player, backpack, settings, report);
        }

        /* Comma-separated money entries owed to the player. */
        String offline = text(row, "made_offline");
        if (offline != null && !offline.trim().isEmpty()) {
            // Blank elements, such as one left by a trailing comma, are ignored.
            for (String element : offline.split(",")) {
                if (!element.trim().isEmpty()) {
                    readOffline(player, element.trim(), settings, report);
                }
            }
        }
    }

    private void readBackpack(UUID player, Object column, Settings settings, AuctionImportReport report) {
        // Keyed by player, so each player has at most one backpack entry.
        String entry = "backpack:" + player;
        if (report.isImported(entry)) {
            report.skip("already-imported");
            return;
        }

        byte[] serialized = bytes(column);
        if (serialized == null || serialized.length == 0) {
            return;
        }

        Decoded decoded = stacks(serialized);
        // A failed decode is skipped with the reason stacks gave, such as needs-paper.
        if (decoded.items == null) {
            report.skip(decoded.reason);
            return;
        }

        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack item : decoded.items) {
            if (usable(item)) {
                stacks.add(item);
            }
        }
        // A backpack with no usable items is passed over without any skip.
        if (stacks.isEmpty()) {
            return;
        }

        /* On a network the backpack is not imported. */
        if (settings.network) {
            // The skip carries the number of usable stacks, so the report counts how many items
            // stayed behind.
            report.skip(stacks.size(), "backpack-network", new String[0]);
            return;
        }

        // Backpack items are claimed with reason BOUGHT and a creation time of -1.
        toBin(report, entry, player, stacks, ClaimReason.BOUGHT, -1L);
    }

    /*
     * An entry is "currency:amount" or "amount", optionally led by the server
     * that recorded it as "server=...".
     */
    private static void readOffline(UUID seller, String entry, Settings settings, AuctionImportReport report) {
        String[] where = entry.split("=", 2);
        String server = where.length == 2 ? where[0].trim() : null;
        // For "survival=vault:12.5" server is "survival" and value is ["vault", "12.5"]; for "7"
        // server is null and value is ["7"].
        String[] value = (where.length == 2 ? where[1] : where[0]).split(":");
        if (!settings.isLocal(server)) {
            report.skip("other-server", new String[]{"%server%", server});
            return;
        }
        // With more than two parts, as in "a:b:3", the first part is the currency and the last is
        // the amount.
        String currency = value.length == 1 ? null : value[0].trim();
        double amount = price(value[value.length - 1]);
        // A null server or currency is concatenated as "null", so "7" from a player gives the key
        // "offline:<uuid>:null:null".
        report.money("offline:" + seller + ":" + server + ":" + currency, seller,
                settings.currency(currency), amount, ClaimReason.SOLD, -1L);
    }

    /**
     * Recovers the stored stacks of an auction row, either from the serialized
     * product or from plain base64 data; null when the row cannot be imported.
     */
    private static List<ItemStack> product(Object column, AuctionImportReport report) {
        byte[] bytes = bytes(column);
        if (bytes == null || bytes.length == 0) {
            report.skip("item-unreadable");
            return null;
        }

        Decoded decoded;
        long price;

        // Two stored formats exist: a serialized product object recognised by ProductReader, and
        // plain text.
        if (ProductReader.isSerialized(bytes)) {
            ProductReader.Product product;
            try {
                product = ProductReader.read(bytes);
            }
            catch (InvalidClassException exception) {
                /* older data */
                report.skip("old-format");
                return null;
            }
            catch (IOException | RuntimeException exception) {
                report.skip("item-unreadable");
                return null;
            }

            // Only item products can be imported; other providers, such as currency products, are
            // skipped with their provider name.
            if (!ITEM_PRODUCT.equals(product.getProvider())) {
                report.skip("type-unsupported", new String[]{"%type%", String.valueOf(product.getProvider())});
                return null;
            }

            decoded = stacks(product.getBytes());
            // In this format the product's amount is the item count that split uses.
            price = product.getAmount();
        }
        else {
            /* plain base64, optionally followed by ":amount" */
            String[] parts = new String(bytes, StandardCharsets.UTF_8).trim().split(":");
            try {
                decoded = stacks(Base64.getDecoder().decode(parts[0]));
            } catch (IllegalArgumentException exception) {
                report.skip("item-unreadable");
                return null;
            }
            // "data:32" asks for 32 items, "data:2.9" is cut to 2, and a missing or zero amount
            // lets split use the item's own amount.
            price = parts.length > 1 ? (long) price(parts[1]) : 0;
        }

        // Only the first decoded item is used; if decoding failed its reason is reported,
        // otherwise an empty result or an unusable first item counts as unreadable.
        if (decoded.items == null || decoded.items.length == 0 || !usable(decoded.items[0])) {
            report.skip(decoded.items == null ? decoded.reason : "item-unreadable");
            return null;
        }

        // A null result means the amount needs more than MAX_STACKS stacks.
        List<ItemStack> stacks = split(decoded.items[0], price);
        if (stacks == null) {
            report.skip("item-unreadable");
        }
        return stacks;
    }

    /**
     * Splits the item into stacks of its maximum size, using the given amount or
     * the item's own when none is given; null if more than MAX_STACKS stacks
     * would be needed.
     */
    private static List<ItemStack> split(ItemStack product, long price) {
        // At least 1, so the loop below always advances even if the item reports a maximum stack
        // size of zero.
        int per = Math.max(1, product.getMaxStackSize());

        long total = price > 0 ? price : product.getAmount();
        // Computed in long; with a maximum stack size of 64 the limit is 4096 items, and with a
        // maximum of 1 it is 64.
        if (total > per * (long) MAX_STACKS) {
            return null;
        }

        List<ItemStack> stacks = new ArrayList<>();

        // With 64 per stack and a total of 130 this yields stacks of 64, 64 and 2.
        for (long done = 0; done < total; ) {
            // Each part is a separate clone, so setting its amount leaves the product and the
            // other parts unchanged.
            ItemStack part = product.clone();

            int count = (int) Math.min(per, total - done);
            part.setAmount(count);

            done += count;
            stacks.add(part);
        }
        return stacks;
    }

    /**
     * Decodes an array of serialized item maps into stacks.
     */
    private static Decoded stacks(byte[] bytes) {
        Object value;
        /* a malformed file can fail well outside IOException, and an import must survive it */
        try (BukkitObjectInputStream stream = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The filter admits only the listed packages and rejects every other class before it
            // is instantiated.
            stream.setObjectInputFilter(ITEM_CLASSES);
            value = stream.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException | LinkageError exception) {
            return new Decoded(null, "item-unreadable");
        }

        // Only an array of maps is accepted; a single map or any other object counts as
        // unreadable.
        if (!(value instanceof Map<?, ?>[])) {
            return new Decoded(null, "item-unreadable");
        }

        Map<?, ?>[] maps = (Map<?, ?>[]) value;
        ItemStack[] stacks = new ItemStack[maps.length];

        for (int index = 0; index < maps.length; index++) {
            // Null or empty slots stay null in the result array, keeping indexes aligned with the
            // stored array.
            if (maps[index] == null || maps[index].isEmpty()) {
                continue;
            }

            // Keys are turned into strings, and the copy is a mutable map that bukkit can remove
            // the meta from.
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : maps[index].entrySet()) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }

            // A single modded entry fails the whole array, not just that slot.
            if (map.containsKey(MODDED)) {
                return new Decoded(null, "item-unreadable");
            }

            /* Paper's byte form can only be read where the server supports decoding it. */
            Object paper = map.get(PAPER);
            // Paper's byte form is checked before decoding, so an unsupported server reports
            // needs-paper rather than a generic failure.
            if (paper instanceof byte[] && !decodesPaperBytes()) {
                return new Decoded(null, "needs-paper");
            }

            stacks[index] = paper instanceof byte[]
                    ? paperBytes((byte[]) paper)
                    : bukkit(map);
            // Any slot that fails to rebuild discards the whole array.
            if (stacks[index] == null) {
                return new Decoded(null, "item-unreadable");
            }
        }

        return new Decoded(stacks, null);
    }

    /**
     * Deserializes the stack and its meta separately; null when either fails.
     */
    @SuppressWarnings("unchecked")
    private static ItemStack bukkit(Map<String, Object> map) {
        try {
            // Meta is taken out first so ItemStack.deserialize sees only the base fields; the meta
            // is rebuilt separately below.
            Object meta = map.remove(META);
            ItemStack stack = ItemStack.deserialize(map);

            if (meta instanceof Map) {
                Map<String, Object> serialized = new HashMap<>((Map<String, Object>) meta);
                // The type key tells ConfigurationSerialization which class to rebuild the nested
                // meta map as.
                serialized.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, "ItemMeta");

                Object deserialized = ConfigurationSerialization.deserializeObject(serialized);
                // If the result is not ItemMeta it is ignored and the stack keeps the meta it was
                // deserialized with.
                if (deserialized instanceof ItemMeta) {
                    stack.setItemMeta((ItemMeta) deserialized);
                }
            }
            return stack;
        } catch (RuntimeException | LinkageError exception) {
            return null;
        }
    }

    private static byte[] bytes(Object column) {
        if (column instanceof byte[]) {
            return (byte[]) column;
        }
        // Non-byte values, such as text columns, are converted with String.valueOf and encoded as
        // UTF-8.
        return column == null ? null : String.valueOf(column).getBytes(StandardCharsets.UTF_8);
    }

    private static double price(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Only the text before the first colon is parsed: "12.5:x" gives 12.5, and unparsable
            // text gives 0.
            return Double.parseDouble(value.split(":")[0].trim());
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private static Bid top(String bidders, double fallback) {
        if (bidders == null || bidders.trim().isEmpty()) {
            return null;
        }
        Bid highest = null;
        /*
         * A bidder entry is "uuid" or "uuid:amount"; without an amount the row
         * price is used. The highest amount wins.
         */
        for (String entry : bidders.split(",")) {
            String[] parts = entry.trim().split(":");
            UUID bidder = uuid(parts[0]);
            if (bidder == null) {
                continue;
            }
            // With bidders "a:10,b:25,c" and a fallback of 30, c is taken at 30 and wins.
            double amount = parts.length > 1 ? price(parts[1]) : fallback;
            // Strictly greater, so on a tie the earlier bidder stays on top.
            if (highest == null || amount > highest.amount) {
                highest = new Bid(bidder, amount);
            }
        }
        return highest;
    }

    private static void toBin(AuctionImportReport report, String entry, UUID player, List<ItemStack> stacks, ClaimReason reason, long created) {
        for (int index = 0; index < stacks.size(); index++) {
            // The index keeps several stacks under one entry key apart in the report.
            report.item(entry, index, player, stacks.get(index), reason, created);
        }
    }

    /**
     * Highest bid chosen by top; amount is either the bidder's own figure or the row price.
     */
    private static final class Bid {

        private final UUID bidder;
        private final double amount;

        private Bid(UUID bidder, double amount) {
            this.bidder = bidder;
            this.amount = amount;
        }
    }

    /**
     * Configuration read once per import; with no config.yml every field falls back to its default
     * and network is false.
     */
    private static final class Settings {

        private final String prefix;
        /**
         * Whether bids are carried over on import; readAuction drops bidders when this is false.
         */
        private final boolean held;
        /**
         * Chooses "levels" over "experience" as the ledger name for XP currency.
         */
        private final boolean levels;
        /**
         * Currency used when a row or offline entry names none.
         */
        private final String fallback;
        private final String server;
        private final boolean network;

        private Settings(YamlConfiguration config, YamlConfiguration expansions) {
            this.prefix = config == null ? PREFIX : config.getString("settings.database.table-prefix", PREFIX);
            this.held = config != null && config.getBoolean("settings.bidding.take-money-on-bid", false);
            this.levels = expansions != null && expansions.getBoolean("currencies.xp.strictly-use-levels", false);
            this.fallback = config == null ? DEFAULT_VAULT : config.getString("settings.default-currency", DEFAULT_VAULT);

            /* A server name only applies to a shared MySQL database. */
            String origin = config != null && config.getBoolean("settings.database.mysql.enabled", false)
                    ? config.getString("settings.database.mysql.server-name")
                    : null;

            // The server name counts only when MySQL is enabled; a blank name is trimmed to empty,
            // which leaves network false.
            this.server = origin == null ? "" : origin.trim();
            this.network = !server.isEmpty();
        }

        /**
         * Whether a row recorded by {@code origin} belongs to this server.
         */
        private boolean isLocal(String origin) {
            // With server "lobby", rows from "Lobby " or with no server are local and rows from
            // "survival" are not; without a network every row is local.
            return !network || origin == null || origin.trim().isEmpty()
                    || server.equalsIgnoreCase(origin.trim());
        }

        /**
         * Maps the plugin's Vault and XP currencies to the ledger's names; any
         * other currency is kept as written.
         */
        private String currency(String raw) {
            String value = raw == null || raw.trim().isEmpty() ? fallback : raw.trim();
            // For "Vault Currency±main" only "Vault Currency" is compared, giving "money".
            String name = value.split(INTERNAL, 2)[0].trim();

            if (VAULT.equalsIgnoreCase(name) || "vault".equalsIgnoreCase(name)) {
                return "money";
            }
            if (XP.equalsIgnoreCase(name) || "xp".equalsIgnoreCase(name)) {
                return levels ? "levels" : "experience";
            }
            // Unknown currencies are returned trimmed but otherwise whole, including any text
            // after the separator.
            return value;
        }
    }

    /**
     * Result of stacks: either items with a null reason, or null items with the skip reason to
     * report.
     */
    private static final class Decoded {

        private final ItemStack[] items;
        private final String reason;

        private Decoded(ItemStack[] items, String reason) {
            this.items = items;
            this.reason = reason;
        }
    }
}
