/*
 * Runs a two-phase migration of auction data from other plugins. In the first phase, read scans
 * one importer's data off the main thread into a report, and prepare turns each draft into a
 * Listing or Claim with a name-based id. In the second phase, apply and write store the accepted
 * entries through the AuctionManager. Both phases share one running flag, so at most one scan or
 * write is active at a time. A per-importer YAML marker records migrated keys; it is checked while
 * scanning, checked again just before writing, and extended before entries are stored, with undo
 * restoring it if storing fails.
 */
package com.norsavo.phoenixshop.auctionhouse.migration;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionHouse;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.model.Claim;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Migrates listings, auctions and collection bin entries from other auction house plugins into this one's.
 *
 * <p>An {@link AuctionImport} only reports what it finds, while this class shows the summary,
 * writes the entries and records the imported keys in a marker file, so a key is never
 * imported twice.</p>
 */
public class AuctionImports {

    /**
     * Prefix of the string hashed into name-based UUIDs, so the same importer, key and part give
     * the same id on every run; changing it gives later imports ids unrelated to earlier ones.
     */
    private static final String NAMESPACE = "phoenixshop-auction-import:";
    /**
     * YAML path inside the marker file that holds the list of imported keys; imported() reads it
     * and save() writes it.
     */
    private static final String KEYS = "imported";
    /**
     * Stored as seller or bidder name when the draft carries none.
     */
    private static final String UNKNOWN = "?";

    /** Names of the main economy; they resolve to the first offered currency. */
    private static final Set<String> MAIN_ECONOMY = new HashSet<>(Arrays.asList("vault", "money", "eco", "economy", "default", "vault currency", "vault/vault"));

    /**
     * Fixed, unmodifiable set of sources, built once in the constructor.
     */
    @Getter
    private final List<AuctionImport> importers;

    private final PhoenixShop shop;
    private final AuctionHouse house;
    /**
     * Set while a scan or write is in progress; every path that ends one of them clears it,
     * otherwise all later imports would answer busy.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    public AuctionImports(PhoenixShop shop, AuctionHouse house) {
        this.shop = shop;
        this.house = house;

        // The parent of this plugin's data folder, handed to every importer.
        File plugins = shop.getDataFolder().getParentFile();
        this.importers = Collections.unmodifiableList(Arrays.asList(
                new ZAuctionHouseImport(plugins),
                new PlayerAuctionsImport(plugins),
                new CrazyAuctionsImport(plugins),
                new KiranhartAuctionHouseImport(plugins)
        ));
    }

    /**
     * Null while the auction house is off, so every caller checks the result before use.
     */
    public AuctionManager manager() {
        return house.getManager();
    }

    /**
     * Collects the source's data off the main thread.
     *
     * @param ready receives the previewable result back on the player's thread
     */
    public void read(AuctionImport source, Player viewer, Consumer<Prepared> ready) {
        // Claims the flag atomically; a second caller, whether reading or applying, is told the
        // importer is busy.
        if(!running.compareAndSet(false, true)){
            viewer.sendMessage(Translations.t("auction-house.import.busy"));
            return;
        }

        viewer.sendMessage(Translations.t("auction-house.import.reading", "%name%", source.getPluginName()));

        try {
            shop.getScheduler().runAsync(() -> {
                AuctionImportReport report = scan(source);
                // Cleared before the preview is shown, so no lock is held while the player
                // decides; this is why write reads the marker again.
                running.set(false);
                shop.getScheduler().runSync(viewer, () -> {
                    // If the viewer logged off during the scan, the prepared result is dropped and
                    // ready is never called.
                    if(viewer.isOnline())
                        ready.accept(prepare(source, report, viewer));
                });
            });
        } catch(RuntimeException ex){
            // Scheduling failed, so no task will clear the flag; it is cleared here before
            // rethrowing.
            running.set(false);
            throw ex;
        }
    }

    /**
     * Reads the marker first; if that fails, a report with no drafts and a single unreadable skip
     * is returned, because nothing may be imported without knowing which keys were taken.
     */
    private AuctionImportReport scan(AuctionImport source) {
        Set<String> imported;

        try {
            imported = imported(source);
        } catch(Exception ex){
            shop.getLogger().error("Could not read " + markerPath(source) + ", so nothing is imported from " + source.getPluginName(), ex);
            AuctionImportReport failed = new AuctionImportReport(source.getPluginName(), Collections.emptySet());
            failed.skip("unreadable", "%error%", markerPath(source));
            return failed;
        }

        AuctionImportReport report = new AuctionImportReport(source.getPluginName(), imported);

        try {
            source.read(report);
        } catch(Exception | LinkageError ex){
            shop.getLogger().error("Could not read the auction data of " + source.getPluginName(), ex);
            // A fresh report replaces the one the failed importer may have half filled, so no
            // partial drafts reach the preview.
            report = new AuctionImportReport(source.getPluginName(), imported);
            report.skip("unreadable", "%error%", AuctionImport.firstLine(ex));
        }

        return report;
    }

    /**
     * Builds one entry per usable draft; drafts it rejects are counted as skips on the same
     * report. With no manager, the returned Prepared stays empty.
     */
    private Prepared prepare(AuctionImport source, AuctionImportReport report, Player viewer) {
        Prepared prepared = new Prepared(source, report);
        AuctionManager manager = manager();

        if(manager == null){
            viewer.sendMessage(Translations.t("auction-house.import.house-off-chat"));
            return prepared;
        }

        List<Currency> offered = manager.currencies();
        // Null when the manager offers no currency; names of the main economy then resolve to
        // nothing and are skipped.
        Currency fallback = offered.isEmpty() ? null : offered.get(0);
        // Caches resolve() per raw name, so each distinct currency is looked up once; a null name
        // is keyed as "null".
        Map<String, Currency> resolved = new HashMap<>();
        long duration = manager.defaultDuration();
        long now = System.currentTimeMillis();

        for(AuctionImportReport.Draft draft : report.getDrafts()){
            // Hashes namespace, importer id, draft key and part, so two stacks of one collection
            // bin entry, parts 0 and 1, get different ids, while a repeated run yields the same
            // ones.
            String id = UUID.nameUUIDFromBytes((NAMESPACE + source.getId() + ":" + draft.getKey() + ":" + draft.getPart()).getBytes(StandardCharsets.UTF_8)).toString();
            // A created time of zero or less means unknown and is replaced by now.
            long created = draft.getCreated() > 0 ? draft.getCreated() : now;

            // Item claims need no currency or price, so they skip resolution and rounding
            // entirely.
            if(draft.getKind() == AuctionImportReport.Kind.ITEM){
                prepared.add(draft, new Claim(id, draft.getOwner(), draft.getItem().clone(), null, 0, draft.getReason(), created));
                continue;
            }

            Currency currency = resolved.computeIfAbsent(String.valueOf(draft.getCurrency()), raw -> resolve(manager, draft.getCurrency(), fallback));

            if(currency == null){
                report.skip("currency-unknown", "%currency%", String.valueOf(draft.getCurrency()));
                continue;
            }

            boolean money = draft.getKind() == AuctionImportReport.Kind.MONEY;
            // Money claims pass false to Currency.round; listings and auctions pass true.
            double price = currency.round(draft.getPrice(), !money);

            // A rounded price of zero, negative or within 1e-6 of zero cannot be sold or paid out.
            if(price <= 1e-6){
                report.skip("bad-price");
                continue;
            }

            if(money){
                prepared.add(draft, new Claim(id, draft.getOwner(), null, currency.getIdentifier(), price, draft.getReason(), created));
                continue;
            }

            // The third argument marks the listing as an auction for AUCTION drafts only.
            Listing listing = new Listing(id, draft.getOwner(), draft.getKind() == AuctionImportReport.Kind.AUCTION, created);
            listing.setSellerName(draft.getOwnerName() == null ? UNKNOWN : draft.getOwnerName());
            listing.setItem(draft.getItem().clone());
            listing.setCurrency(currency.getIdentifier());
            listing.setPrice(price);
            // Keeps the old ending while it is still ahead, otherwise starts a fresh run
            listing.setEnds(draft.getEnds() > now ? draft.getEnds() : now + duration);

            // A bid counts only with a bidder and a rounded bid above 1e-6. The price becomes the
            // lower of price and bid, so price 100 with bid 80 stores price 80, bid 80 and one
            // bid, since the source's bid count is not carried.
            if(listing.isAuction() && draft.getBidder() != null){
                double bid = currency.round(draft.getBid(), true);

                if(bid > 1e-6){
                    listing.setPrice(Math.min(price, bid));
                    listing.setBid(bid);
                    listing.setBidder(draft.getBidder());
                    listing.setBidderName(draft.getBidderName() == null ? UNKNOWN : draft.getBidderName());
                    listing.setBids(1);
                }
            }

            prepared.add(draft, listing);
        }

        return prepared;
    }

    /**
     * Maps the source's currency name onto one of ours. The parts split at {@code /}, {@code :}
     * or {@code ±} are tried as well, and names of the main economy fall back to the first offered
     * currency.
     */
    private static Currency resolve(AuctionManager manager, String raw, Currency fallback) {
        // A null or blank name takes the fallback, which may itself be null and then leads to a
        // currency-unknown skip.
        if(raw == null || raw.trim().isEmpty())
            return fallback;

        List<String> candidates = new ArrayList<>();
        candidates.add(raw.trim());

        // "vault:coins" yields the candidates "vault:coins", "vault" and "coins"; the whole name
        // is tried first, then the parts from left to right.
        for(String part : raw.split("[/:±]")){
            if(!part.trim().isEmpty())
                candidates.add(part.trim());
        }

        for(String candidate : candidates){
            Currency found = manager.currency(candidate);

            // Only currencies whose provider is available
            if(found != null && found.getProvider().isAvailable())
                return found;
        }

        // Main economy names are checked only after no candidate matched a currency with an
        // available provider; they are lowercased, so "Vault" matches.
        for(String candidate : candidates){
            if(MAIN_ECONOMY.contains(candidate.toLowerCase(Locale.ROOT)))
                return fallback;
        }

        // Null makes prepare skip the draft as currency-unknown.
        return null;
    }

    /** Starts the import once its preview has been accepted. */
    public void apply(Prepared prepared, Player viewer) {
        // Checked before the flag is claimed, so this early return needs no reset.
        AuctionManager manager = manager();

        if(manager == null){
            viewer.sendMessage(Translations.t("auction-house.import.house-off-chat"));
            return;
        }

        if(!running.compareAndSet(false, true)){
            viewer.sendMessage(Translations.t("auction-house.import.busy"));
            return;
        }

        try {
            shop.getScheduler().runAsync(() -> write(manager, prepared, viewer));
        } catch(RuntimeException ex){
            running.set(false);
            throw ex;
        }
    }

    /**
     * Runs off the main thread. The marker is read again because the flag was released after
     * scanning, and another run may have taken the same keys since the preview.
     */
    private void write(AuctionManager manager, Prepared prepared, Player viewer) {
        AuctionImport source = prepared.getSource();
        Set<String> before;

        try {
            before = imported(source);
        } catch(Exception ex){
            running.set(false);
            markerFailed(source, ex, viewer);
            return;
        }

        List<Listing> listings = new ArrayList<>();
        List<Claim> claims = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>();
        Tally tally = new Tally();

        // Entries carry the draft key without its part, so once a key is recorded every part of it
        // is skipped; keys collects each key once.
        for(Entry entry : prepared.getEntries()){
            if(before.contains(entry.getKey())){
                // Migrated in an earlier run
                prepared.getReport().skip("already-imported");
                continue;
            }

            keys.add(entry.getKey());
            tally.count(entry);

            if(entry.getListing() != null)
                listings.add(entry.getListing());
            else
                claims.add(entry.getClaim());
        }

        // Nothing new: the flag is cleared and the chat summary with its nothing message is sent.
        if(keys.isEmpty()){
            running.set(false);
            tell(viewer, summary(prepared, tally, 0, true));
            return;
        }

        // The keys are marked as imported before the entries are stored; undo() resets the
        // marker if storing fails
        Set<String> after = new LinkedHashSet<>(before);
        // The new marker set is the old keys followed by the new ones, in entry order.
        after.addAll(keys);

        try {
            // If the marker cannot be written, nothing is stored, so a key is never stored without
            // being recorded.
            save(source, after);
        } catch(IOException ex){
            running.set(false);
            markerFailed(source, ex, viewer);
            return;
        }

        // present is shown as already present. On error the flag stays set here; undo clears it
        // only after restoring the marker, so no other run reads the extended key list.
        manager.importEntries(listings, claims).whenComplete((present, error) -> {
            if(error != null){
                shop.getLogger().error("Could not save the auction house migration from " + source.getPluginName() + ", nothing of it was imported", error);
                undo(source, before);
                tell(viewer, Translations.t("auction-house.import.failed", "%name%", source.getPluginName(), "%error%", AuctionImport.firstLine(error)));
                return;
            }

            running.set(false);
            shop.getLogger().info(viewer.getName() + " migrated " + listings.size() + " listings and " + claims.size() + " collection bin entries from " + source.getPluginName() + " into the auction house.");
            // A null count is shown as zero already present.
            tell(viewer, summary(prepared, tally, present == null ? 0 : present, true));
        });
    }

    /** Restores the marker after the entries could not be stored. */
    private void undo(AuctionImport source, Set<String> before) {
        // Writes the earlier key set back off the main thread; the finally block clears the flag
        // whether or not the write succeeds. If scheduling fails, the flag is cleared at once and
        // the marker keeps the new keys.
        try {
            shop.getScheduler().runAsync(() -> {
                try {
                    save(source, before);
                } catch(IOException ex){
                    shop.getLogger().error("Could not reset " + markerPath(source) + " after a failed migration. Remove the new keys by hand to try again.", ex);
                } finally {
                    running.set(false);
                }
            });
        } catch(RuntimeException ex){
            running.set(false);
            shop.getLogger().error("Could not reset " + markerPath(source), ex);
        }
    }

    /**
     * Logs the full error, while the player gets the marker path and the first line of the error.
     */
    private void markerFailed(AuctionImport source, Exception error, Player viewer) {
        shop.getLogger().error("Could not use " + markerPath(source) + ", nothing was imported from " + source.getPluginName(), error);
        tell(viewer, Translations.t("auction-house.import.marker-failed", "%file%", markerPath(source), "%error%", AuctionImport.firstLine(error)));
    }

    /**
     * Every message from write and undo goes through here; a scheduling failure is only logged as
     * a warning, so it never interrupts the flag handling around it.
     */
    private void tell(Player viewer, String[] lines) {
        // Messages are sent on the player's thread, if the player is still online
        try {
            shop.getScheduler().runSync(viewer, () -> {
                if(viewer.isOnline())
                    viewer.sendMessage(lines);
            });
        } catch(RuntimeException ex){
            shop.getLogger().warn("Could not message " + viewer.getName() + " about the auction house migration: " + ex.getMessage());
        }
    }

    private void tell(Player viewer, List<String> lines) {
        tell(viewer, lines.toArray(new String[0]));
    }

    /** The summary for the preview page: what is there to migrate and what is not. */
    public List<String> preview(Prepared prepared) {
        Tally tally = new Tally();

        for(Entry entry : prepared.getEntries()){
            tally.count(entry);
        }

        return summary(prepared, tally, 0, false);
    }

    /**
     * With chat false, the preview omits the done or nothing header and the turn-off hint. The
     * already-imported skips that write adds to the report still show up here, since they change
     * the same report.
     */
    private static List<String> summary(Prepared prepared, Tally tally, int present, boolean chat) {
        AuctionImportReport report = prepared.getReport();
        String name = prepared.getSource().getPluginName();
        List<String> lines = new ArrayList<>();

        if(chat){
            lines.addAll(Arrays.asList(Translations.t(tally.total() > 0 ? "auction-house.import.done" : "auction-house.import.nothing", "%name%", name)));
        }

        lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.listings", "%count%", String.valueOf(tally.listings))));
        lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.auctions", "%count%", String.valueOf(tally.auctions), "%bids%", String.valueOf(tally.bids))));
        lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.items", "%count%", String.valueOf(tally.items))));
        lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.money", "%count%", String.valueOf(tally.money))));

        // Adds the report's skips to the entries the manager found already present.
        int skipped = report.countSkipped() + present;

        if(skipped > 0){
            lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.skipped", "%count%", String.valueOf(skipped))));

            for(Map.Entry<List<String>, Integer> entry : report.getSkipped().entrySet()){
                lines.add(line("reasons", entry.getKey(), entry.getValue()));
            }

            // Shown as its own reason because it is not stored in the report.
            if(present > 0)
                lines.add(line("reasons", Collections.singletonList("already-present"), present));
        }

        for(Map.Entry<List<String>, Integer> entry : report.getNotes().entrySet()){
            lines.add(line("notes", entry.getKey(), entry.getValue()));
        }

        // The hint to turn the other plugin off appears only after something was actually
        // imported.
        if(chat && tally.total() > 0){
            lines.addAll(Arrays.asList(Translations.t("auction-house.import.turn-off", "%name%", name)));
        }

        return lines;
    }

    /** Translates one signature (key followed by placeholder and value pairs) into one line. */
    private static String line(String group, List<String> signature, int count) {
        // For ["unreadable", "%error%", "boom"] with count 2, the arguments become "%error%",
        // "boom", "%count%", "2". The key "auction-house.import.reasons.unreadable" is then
        // translated with them, and the first line is wrapped in the found.line template.
        List<Object> values = new ArrayList<>(signature.subList(1, signature.size()));
        values.add("%count%");
        values.add(String.valueOf(count));

        String text = Translations.t("auction-house.import." + group + "." + signature.get(0), values.toArray())[0];
        // The text fills both %reason% and %note%, so either template can use it.
        return Translations.t("auction-house.import.found." + ("notes".equals(group) ? "note" : "line"), "%reason%", text, "%note%", text, "%count%", String.valueOf(count))[0];
    }

    /**
     * Only for display: the path relative to the plugins directory of the same file that marker()
     * opens.
     */
    private String markerPath(AuctionImport source) {
        return shop.getDataFolder().getName() + "/migrations/auction-house-" + source.getId() + ".yml";
    }

    private File marker(AuctionImport source) {
        return new File(new File(shop.getDataFolder(), "migrations"), "auction-house-" + source.getId() + ".yml");
    }

    /**
     * A missing file means nothing was imported yet; malformed YAML throws, and the callers treat
     * that as a failed marker.
     */
    private Set<String> imported(AuctionImport source) throws Exception {
        File file = marker(source);
        Set<String> keys = new HashSet<>();

        if(!file.isFile())
            return keys;

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        keys.addAll(yaml.getStringList(KEYS));
        return keys;
    }

    /**
     * Creates the migrations folder on first use and stores the set as a list under KEYS, in its
     * iteration order.
     */
    private void save(AuctionImport source, Set<String> keys) throws IOException {
        File file = marker(source);
        YamlConfiguration yaml = new YamlConfiguration();
        Path target = file.toPath();

        yaml.set(KEYS, new ArrayList<>(keys));
        Files.createDirectories(target.getParent());

        // Written to a sibling file first, then moved over the marker
        Path temporary = target.resolveSibling(file.getName() + ".tmp");
        Files.write(temporary, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** What is about to be moved, ready to write or to show. */
    public static final class Prepared {

        @Getter
        private final AuctionImport source;
        @Getter
        private final AuctionImportReport report;
        /**
         * Entries follow draft order; drafts rejected in prepare have none.
         */
        @Getter
        private final List<Entry> entries = new ArrayList<>();

        /**
         * Only prepare builds instances, so entries always come from its checks.
         */
        private Prepared(AuctionImport source, AuctionImportReport report) {
            this.source = source;
            this.report = report;
        }

        /**
         * The entry keeps the bare key, which is what the marker records.
         */
        private void add(AuctionImportReport.Draft draft, Listing listing) {
            entries.add(new Entry(draft.getKey(), listing, null));
        }

        private void add(AuctionImportReport.Draft draft, Claim claim) {
            entries.add(new Entry(draft.getKey(), null, claim));
        }

        /**
         * Also true when the manager was off during prepare.
         */
        public boolean isEmpty() {
            return entries.isEmpty();
        }
    }

    /** Exactly one of listing and claim is set. */
    @Getter
    private static final class Entry {

        private final String key;
        private final Listing listing;
        private final Claim claim;

        private Entry(String key, Listing listing, Claim claim) {
            this.key = key;
            this.listing = listing;
            this.claim = claim;
        }
    }

    /**
     * Counts entries by category for the summary lines.
     */
    private static final class Tally {

        private int listings;
        private int auctions;
        private int bids;
        private int items;
        private int money;

        /**
         * A listing counts either as a plain listing or as an auction, and an auction with bids
         * also raises bids; a claim counts as money or as an item.
         */
        private void count(Entry entry) {
            if(entry.getListing() != null){

                if(!entry.getListing().isAuction()){
                    listings++;
                    return;
                }

                auctions++;

                if(entry.getListing().hasBids())
                    bids++;
            } else {
                if(entry.getClaim().isMoney())
                    money++;
                else
                    items++;
            }
        }

        /**
         * Bids are left out because they are already counted among auctions; zero selects the
         * nothing header in chat.
         */
        private int total() {
            return listings + auctions + items + money;
        }
    }
}
