/*
 * Moves CrazyAuctions data from data.yml into this plugin's import report. Entries under Items
 * become fixed-price listings or bidless auctions. Entries under OutOfTime/Cancelled become
 * expired-item claims for their owner. Both kinds share the same key, seller and item helpers,
 * which log their own skip reasons. No bidder is ever carried over.
 */
package com.norsavo.phoenixshop.auctionhouse.migration;

import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** Imports CrazyAuctions: active listings and returned items from {@code data.yml}. */
public class CrazyAuctionsImport extends AuctionImport {

    private static final String NAME = "CrazyAuctions";
    private static final String DATA = "CrazyAuctions/data.yml";
    /**
     * The TopBidder value for no bid, also used as the default when the field is absent.
     */
    private static final String NO_BIDDER = "None";
    private static final String ICON =
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDdlMGQ2M2YzZWNjZGI5YjcwZWQxZmQ0MGRiNTJjMmFmZTU3MGUwMGQ2OTFiMTRlZTc4ODI5NjRlMjA4MzVjNiJ9fX0=";

    /** @param pluginsFolder the server's {@code plugins/} folder */
    public CrazyAuctionsImport(File pluginsFolder) {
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
        return files(DATA);
    }

    @Override
    public String getBids() {
        return "dropped";
    }

    @Override
    public boolean isAvailable() {
        return file(DATA).isFile();
    }

    @Override
    public void read(AuctionImportReport report) throws Exception {
        YamlConfiguration data = yaml(file(DATA));
        if (data == null) {
            report.skip("no-data");
            return;
        }
        ConfigurationSection listed = data.getConfigurationSection("Items");
        ConfigurationSection returned = data.getConfigurationSection("OutOfTime/Cancelled");
        // Reports no-data only when both sections are missing or empty; one non-empty section is
        // enough to proceed.
        if ((listed == null || listed.getKeys(false).isEmpty()) && (returned == null || returned.getKeys(false).isEmpty())) {
            report.skip("no-data");
            return;
        }
        if (listed != null) {
            for (String id : listed.getKeys(false)) {
                ConfigurationSection entry = listed.getConfigurationSection(id);
                // The fallback key is prefixed per section, so the same id in Items and in
                // OutOfTime/Cancelled cannot collide.
                if (entry != null) readListing(entry, "items:" + id, report);
            }
        }
        if (returned != null) {
            for (String id : returned.getKeys(false)) {
                ConfigurationSection entry = returned.getConfigurationSection(id);
                if (entry != null) readReturned(entry, "returned:" + id, report);
            }
        }
    }

    private void readListing(ConfigurationSection entry, String fallback, AuctionImportReport report) {
        String key = key(entry, fallback);
        if (report.isImported(key)) {
            report.skip("already-imported");
            return;
        }
        // Both helpers run before the null check, so a row missing both seller and item logs two
        // skip reasons.
        UUID seller = seller(entry, report);
        ItemStack item = item(entry, report);
        if (seller == null || item == null) return;
        String name = nameOr(seller, entry.getString("SellerName"));
        double price = entry.getDouble("Price");
        // Missing expiry gives -1; creation time is always passed as -1 because no creation field
        // is read.
        long ends = entry.getLong("Time-Till-Expire", -1L);
        // Non-biddable entries become fixed-price listings with a null currency.
        if (!entry.getBoolean("Biddable", false)) {
            report.listing(key, seller, name, item, null, price, -1L, ends);
        } else {
            // Any recorded top bidder other than None is noted as dropped, and the auction starts
            // with no bidder and a bid of 0.
            if (!NO_BIDDER.equalsIgnoreCase(entry.getString("TopBidder", NO_BIDDER))) {
                report.note("bids-dropped");
            }
            report.auction(key, seller, name, item, null, price, -1L, ends, null, null, 0.0d);
        }
    }

    private void readReturned(ConfigurationSection entry, String fallback, AuctionImportReport report) {
        String key = key(entry, fallback);
        if (report.isImported(key)) {
            report.skip("already-imported");
            return;
        }
        UUID owner = seller(entry, report);
        ItemStack item = item(entry, report);
        if (owner == null || item == null) return;
        report.item(key, 0, owner, item, ClaimReason.EXPIRED, -1L);
    }

    private static String key(ConfigurationSection entry, String fallback) {
        String store = entry.getString("StoreID");
        // A StoreID of " abc " gives "store:abc"; a missing or blank one falls back to keys like
        // "items:7".
        return store != null && !store.trim().isEmpty() ? "store:" + store.trim() : fallback;
    }

    /** Reads the seller UUID, skipping rows whose seller is only a name or missing. */
    private static UUID seller(ConfigurationSection entry, AuctionImportReport report) {
        String seller = entry.getString("Seller");
        UUID id = uuid(seller);
        // A non-blank value that is not a UUID, e.g. a player name, is reported as seller-by-name;
        // a null or blank value is reported as owner-unknown.
        if (id == null) report.skip(seller != null && !seller.trim().isEmpty() ? "seller-by-name" : "owner-unknown");
        return id;
    }

    private static ItemStack item(ConfigurationSection entry, AuctionImportReport report) {
        // A string Item is decoded with paperBytes; any other value is read as a serialized
        // ItemStack.
        ItemStack item = entry.isString("Item") ? paperBytes(entry.getString("Item")) : entry.getItemStack("Item");
        if (usable(item)) return item;
        // needs-paper is reported only when the item was a string that this server cannot decode.
        report.skip(entry.isString("Item") && !decodesPaperBytes() ? "needs-paper" : "item-unreadable");
        return null;
    }
}
