/*
 * Moves auction data from AuctionHouse into this plugin's import report. It reads from MySQL when
 * the plugin's config.yml enables a database, and otherwise from the local database files one by
 * one. A source counts only if it has an auctions table with every listing column. Each auction
 * row is filtered, then recorded as a fixed-price listing, an auction, or an expired-item claim.
 * Rows from the optional payments table become money claims.
 */
package com.norsavo.phoenixshop.auctionhouse.migration;

import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** Imports AuctionHouse from its local database files or its MySQL database. */
public class KiranhartAuctionHouseImport extends AuctionImport {

    private static final String NAME = "AuctionHouse";
    private static final String PREFIX = "auctionhouse_";
    private static final String DEFAULT_OPTIONS = "?useUnicode=yes&characterEncoding=UTF-8"
            + "&useServerPrepStmts=false&rewriteBatchedStatements=true&useSSL=true";
    private static final List<String> LISTING_COLUMNS = Arrays.asList(
            "id", "owner", "highest_bidder", "base_price", "bid_start_price",
            "current_price", "expires_at", "expired", "item");
    private static final List<String> PAYMENT_COLUMNS = Arrays.asList("uuid", "payment_for", "amount");
    /**
     * A row is fixed-price when both its bid start price and bid increment are below this, e.g.
     * start 0 and increment 0.5; start 10 or increment 5 makes it an auction.
     */
    private static final double BID_THRESHOLD = 1d;
    private static final String ICON =
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmVkMmQ0YTQzZDU1NTZkNjc2YTUzYTUzODUxYTYzZWExOWFiNTk3NjY4YjE4ZDA4MDBmYTBmYmVhY2VjNThmMyJ9fX0=";

    /** @param pluginsFolder the server's {@code plugins/} folder */
    public KiranhartAuctionHouseImport(File pluginsFolder) {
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
        return files("AuctionHouse/*.db", "AuctionHouse/config.yml (MySQL)");
    }

    @Override
    public String getBids() {
        return "config";
    }

    @Override
    public boolean isAvailable() {
        File folder = file(NAME);
        // A missing config.yml still counts when hasDatabase finds local files, since only the
        // MySQL settings live in config.yml.
        return new File(folder, "config.yml").isFile() || hasDatabase(folder);
    }

    @Override
    public void read(AuctionImportReport report) throws Exception {
        File folder = file(NAME);
        YamlConfiguration config = yaml(new File(folder, "config.yml"));
        // When bidding takes money, the highest bidder and current price are carried over;
        // otherwise readListing drops the bid and notes it.
        boolean held = config != null && config.getBoolean("auction setting.bidding takes money", false);
        // The MySQL branch always returns, so a failed or empty MySQL import never falls back to
        // the local files.
        if (config != null && config.getBoolean("database.use database", false)) {
            // A "None" custom-parameter value sends an empty options string instead of the
            // defaults.
            String options = config.getString("database.custom parameters", DEFAULT_OPTIONS);
            try (Connection connection = mysql(config.getString("database.host", "localhost"),
                    config.getInt("database.port", 3306), config.getString("database.name", "plugin_dev"),
                    config.getString("database.username", "root"), config.getString("database.password", ""),
                    "None".equalsIgnoreCase(options) ? "" : options)) {
                if (!read(connection, config.getString("database.table prefix", PREFIX), held, report)) {
                    report.skip("no-data");
                }
            } catch (Exception ex) {
                report.skip("database-unreadable", "%database%", "MySQL", "%error%", firstLine(ex));
            }
            return;
        }
        boolean found = false;
        for (File database : databases(folder)) {
            try {
                // The |= keeps found true once any database returned true.
                found |= withCopy(database, connection -> read(connection, null, held, report));
            } catch (Exception ex) {
                report.skip("database-unreadable", "%database%", database.getName(), "%error%", firstLine(ex));
            }
            // Stop at the first database that held auction data.
            if (found) break;
        }
        // Also covers a folder with no database files at all.
        if (!found) report.skip("no-data");
    }

    private boolean read(Connection connection, String prefix, boolean held, AuctionImportReport report)
            throws Exception {
        // Local files carry no configured prefix, so the table is searched for by suffix, passing
        // the default prefixed name and required columns to tableEndingWith.
        String auctions = prefix != null
                ? table(connection, prefix + "auctions") : tableEndingWith(connection, "auctions", PREFIX + "auctions", LISTING_COLUMNS);
        // False tells the caller this source held no auction data; a missing payments table still
        // returns true.
        if (auctions == null || !columns(connection, auctions).containsAll(LISTING_COLUMNS)) return false;
        for (Map<String, Object> row : rows(connection, auctions)) readListing(row, held, report);
        String payments = prefix != null
                ? table(connection, prefix + "payments") : tableEndingWith(connection, "payments", PREFIX + "payments", PAYMENT_COLUMNS);
        if (payments != null && columns(connection, payments).containsAll(PAYMENT_COLUMNS)) {
            for (Map<String, Object> row : rows(connection, payments)) readPayment(row, report);
        }
        return true;
    }

    private void readListing(Map<String, Object> row, boolean held, AuctionImportReport report) {
        // The id-based key lets isImported skip rows brought in by an earlier run.
        String key = "listing:" + text(row, "id");
        if (report.isImported(key)) {
            report.skip("already-imported");
            return;
        }
        // The checks run in order, so a row flagged several ways is reported under the first
        // matching reason.
        if (flag(row, "is_request")) {
            report.skip("request");
            return;
        }
        if (flag(row, "infinite")) {
            report.skip("infinite");
            return;
        }
        if (flag(row, "server_auction")) {
            report.skip("server-listing");
            return;
        }
        UUID owner = uuid(text(row, "owner"));
        if (owner == null) {
            report.skip("owner-unknown");
            return;
        }
        ItemStack item = yamlItem(text(row, "item"), "i");
        if (!usable(item)) {
            report.skip("item-unreadable");
            return;
        }
        // Read before the expiry check because expired claims also keep the creation time.
        long created = millis(row.get("created_at"));
        // Expired rows return the item to its owner as a claim and ignore prices and bids.
        if (flag(row, "expired")) {
            report.item(key, 0, owner, item, ClaimReason.EXPIRED, created);
            return;
        }
        String name = nameOr(owner, text(row, "owner_name"));
        String currency = text(row, "currency");
        long ends = millis(row.get("expires_at"));
        double start = number(row, "bid_start_price");
        if (start < BID_THRESHOLD && number(row, "bid_increment_price") < BID_THRESHOLD) {
            report.listing(key, owner, name, item, currency, number(row, "base_price"), created, ends);
            return;
        }
        double current = number(row, "current_price");
        // The bid start price is preferred; with start 0 and increment 5, the current price
        // becomes the starting price.
        double price = start > 0d ? start : current;
        UUID bidder = uuid(text(row, "highest_bidder"));
        // An owner recorded as their own highest bidder is not treated as a bid.
        boolean bidded = bidder != null && !bidder.equals(owner);
        if (bidded && held) {
            report.auction(key, owner, name, item, currency, price, created, ends,
                    bidder, nameOr(bidder, text(row, "highest_bidder_name")), current);
        } else {
            // The auction is still created, but without a bidder and with a current bid of 0.
            if (bidded) report.note("bids-dropped");
            report.auction(key, owner, name, item, currency, price, created, ends, null, null, 0d);
        }
    }

    /** Turns seller earnings and returned bids into money claims. */
    private static void readPayment(Map<String, Object> row, AuctionImportReport report) {
        UUID owner = uuid(text(row, "payment_for"));
        if (owner == null) {
            report.skip("owner-unknown");
            return;
        }
        // Keyed by the payment's uuid; reason BID_RETURNED gives a REFUND claim and any other
        // reason a SOLD claim.
        report.money("payment:" + text(row, "uuid"), owner, text(row, "currency"), number(row, "amount"),
                "BID_RETURNED".equalsIgnoreCase(text(row, "reason")) ? ClaimReason.REFUND : ClaimReason.SOLD,
                millis(row.get("time")));
    }
}
