/*
 * Reads listings and pending payments from a SQL store into an AuctionImportReport. read uses
 * MySQL when the config enables a database; otherwise it tries each local database file through a
 * copy until one holds a complete listings table. Each listing row then becomes a skip, a returned
 * item, a fixed-price listing or an auction, and each payment row becomes a money claim. The
 * "bidding takes money" setting decides whether a highest bidder carries over or is dropped.
 */
package com.norsavo.phoenixshop.auctionhouse.migration;

import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class KiranhartAuctionHouseImport extends AuctionImport {

    private static final String NAME = "AuctionHouse";
    private static final String TITLE = "AuctionHouse by Kiranhart";
    private static final String PREFIX = "auctionhouse_";
    private static final String DEFAULT_OPTIONS =
            "?useUnicode=yes&characterEncoding=UTF-8&useServerPrepStmts=false"
                    + "&rewriteBatchedStatements=true&useSSL=true";
    /**
     * A listings table must have every one of these columns before any of its rows are read;
     * without a prefix the list also helps locate the table.
     */
    private static final List<String> LISTING_COLUMNS = Arrays.asList(
            "id",
            "owner",
            "highest_bidder",
            "base_price",
            "bid_start_price",
            "current_price",
            "expires_at",
            "expired",
            "item"
    );
    private static final List<String> PAYMENT_COLUMNS = Arrays.asList(
            "uuid",
            "payment_for",
            "amount"
    );
    /**
     * When both the bid start and the increment are below this, the row is a fixed-price listing;
     * for example, start 0 and increment 0.5 give a listing, while start 1 gives an auction.
     */
    private static final double BID_THRESHOLD = 1D;

    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQu"
            + "bmV0L3RleHR1cmUvNmVkMmQ0YTQzZDU1NTZkNjc2YTUzYTUzODUxYTYzZWExOWFiNTk3"
            + "NjY4YjE4ZDA4MDBmYTBmYmVhY2VjNThmMyJ9fX0=";

    public KiranhartAuctionHouseImport(File pluginsFolder) {
        super(pluginsFolder);
    }

    @Override
    public String getPluginName() {
        return TITLE;
    }

    @Override
    public String getId() {
        return NAME.toLowerCase(Locale.ROOT);
    }

    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public List<String> getFiles() {
        return files(NAME + "/*.db", NAME + "/config.yml (MySQL)");
    }

    @Override
    public String getBids() {
        return "config";
    }

    /**
     * ElaineAuctionHouseImport uses the same folder name, so whenever one of its notes files
     * exists this import steps aside and the folder is not claimed twice.
     */
    @Override
    public boolean isAvailable() {
        for (String path : ElaineAuctionHouseImport.NOTES) {
            if (file(path).isFile()) {
                return false;
            }
        }
        File folder = file(NAME);
        return new File(folder, "config.yml").isFile() || hasDatabase(folder);
    }

    @Override
    public void read(AuctionImportReport report) throws Exception {
        File folder = file(NAME);
        YamlConfiguration config = yaml(new File(folder, "config.yml"));
        // A missing config or a missing key both mean bids did not hold money, so bidders are
        // dropped later.
        boolean held = config != null && config.getBoolean("auction setting.bidding takes money", false);

        if (config != null && config.getBoolean("database.use database", false)) {
            // An absent key falls back to DEFAULT_OPTIONS, while the literal "None" in any case
            // becomes an empty option string.
            String options = config.getString("database.custom parameters", DEFAULT_OPTIONS);
            try (Connection database = mysql(
                    config.getString("database.host", "localhost"),
                    config.getInt("database.port", 3306),
                    config.getString("database.name", "plugin_dev"),
                    config.getString("database.username", "root"),
                    config.getString("database.password", ""),
                    "None".equalsIgnoreCase(options) ? "" : options)) {
                // False means no usable listings table, which is reported as no data. Connection
                // or query errors are caught below and report only the exception's first line.
                if (!read(database, config.getString("database.table prefix", PREFIX), held, report)) {
                    report.skip("no-data");
                }
            } catch (Exception ex) {
                report.skip("database-unreadable", "%database%", "MySQL", "%error%", firstLine(ex));
            }
            // Once database use is enabled, local files are never read, even if the connection
            // failed.
            return;
        }

        boolean found = false;
        for (File database : databases(folder)) {
            try {
                // found turns true with the first file that has a usable listings table, and the
                // loop stops there. A failing file records a skip and the loop moves on to the
                // next.
                found |= withCopy(database, connection -> read(connection, null, held, report));
            } catch (Exception ex) {
                report.skip("database-unreadable", "%database%", database.getName(), "%error%", firstLine(ex));
            }
            if (found) {
                break;
            }
        }
        if (!found) {
            report.skip("no-data");
        }
    }

    private boolean read(Connection database, String prefix, boolean held,
                         AuctionImportReport report) throws Exception {
        // With a prefix the table name is fixed. Local files have no prefix, so the table is found
        // by suffix, default name and required columns.
        String listings = prefix != null ? table(database, prefix + "auctions")
                : tableEndingWith(database, "auctions", "auctionhouse_auctions", LISTING_COLUMNS);
        // Only a missing or incomplete listings table yields false; a missing or incomplete
        // payments table is skipped and the read still counts as found.
        if (listings == null || !columns(database, listings).containsAll(LISTING_COLUMNS)) {
            return false;
        }

        for (Map<String, Object> listing : rows(database, listings)) {
            readListing(listing, held, report);
        }

        String payments = prefix != null ? table(database, prefix + "payments")
                : tableEndingWith(database, "payments", "auctionhouse_payments", PAYMENT_COLUMNS);
        if (payments != null && columns(database, payments).containsAll(PAYMENT_COLUMNS)) {
            for (Map<String, Object> payment : rows(database, payments)) {
                readPayment(payment, report);
            }
        }
        return true;
    }

    private void readListing(Map<String, Object> listing, boolean held, AuctionImportReport report) {
        String key = "listing:" + text(listing, "id");
        // A listing key already present in the report is skipped rather than imported twice.
        if (report.isImported(key)) {
            report.skip("already-imported");
            return;
        }
        if (flag(listing, "is_request")) {
            report.skip("request");
            return;
        }
        if (flag(listing, "infinite")) {
            report.skip("infinite");
            return;
        }
        if (flag(listing, "server_auction")) {
            report.skip("server-listing");
            return;
        }

        UUID owner = uuid(text(listing, "owner"));
        if (owner == null) {
            report.skip("owner-unknown");
            return;
        }
        ItemStack item = yamlItem(text(listing, "item"), "i");
        if (!usable(item)) {
            report.skip("item-unreadable");
            return;
        }

        long created = millis(listing.get("created_at"));
        // An expired row goes back to its owner as an item claim, before any price or bid fields
        // are read.
        if (flag(listing, "expired")) {
            report.item(key, 0, owner, item, ClaimReason.EXPIRED, created);
            return;
        }

        String seller = nameOr(owner, text(listing, "owner_name"));
        String currency = text(listing, "currency");
        long ends = millis(listing.get("expires_at"));
        double bidStart = number(listing, "bid_start_price");
        double increment = number(listing, "bid_increment_price");
        if (bidStart < BID_THRESHOLD && increment < BID_THRESHOLD) {
            report.listing(key, owner, seller, item, currency,
                    number(listing, "base_price"), created, ends);
            return;
        }

        double current = number(listing, "current_price");
        // A bid start of zero or less falls back to the current price as the minimum bid.
        double minimum = bidStart > 0D ? bidStart : current;
        UUID highest = uuid(text(listing, "highest_bidder"));
        // A highest bidder equal to the owner counts as no bid.
        boolean bidded = highest != null && !highest.equals(owner);
        // When bids held money, the bidder and current price carry over. Otherwise the auction
        // restarts with no bidder, and a dropped bid is noted.
        if (bidded && held) {
            report.auction(key, owner, seller, item, currency, minimum, created, ends,
                    highest, nameOr(highest, text(listing, "highest_bidder_name")), current);
            return;
        }
        if (bidded) {
            report.note("bids-dropped");
        }
        report.auction(key, owner, seller, item, currency, minimum, created, ends, null, null, 0D);
    }

    private static void readPayment(Map<String, Object> payment, AuctionImportReport report) {
        UUID owner = uuid(text(payment, "payment_for"));
        if (owner == null) {
            report.skip("owner-unknown");
            return;
        }
        // A reason of BID_RETURNED, in any case, makes a refund. Any other reason, including a
        // missing one, is treated as sale proceeds.
        report.money("payment:" + text(payment, "uuid"), owner, text(payment, "currency"),
                number(payment, "amount"),
                "BID_RETURNED".equalsIgnoreCase(text(payment, "reason")) ? ClaimReason.REFUND : ClaimReason.SOLD,
                millis(payment.get("time")));
    }
}
