/*
 * Migrates auction data from other auction plugins into this plugin's auction house in two phases.
 * read scans one AuctionImport source off the main thread into an AuctionImportReport, then
 * prepare turns its drafts into Listing and Claim entries with stable IDs and hands them back on
 * the player's thread as a Prepared preview. apply later writes the confirmed entries off the main
 * thread. A marker YAML file for each source records the draft keys already taken: write saves the
 * new keys before passing entries to the manager, and undo restores the old set if that save
 * fails. The shared running flag lets only one scan or write proceed at a time.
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
 * Spouští migrace z cizích aukčních domů.
 *
 * <p>Běh je dvoufázový. Nejdřív {@link #read} přečte data z cizího pluginu
 * na vedlejším vlákně a připraví z nich náhled. Teprve po potvrzení
 * {@link #apply} zapíše data do nového aukčního domu.</p>
 *
 * <p>Co už bylo přijato, si pamatuje soubor značky ve složce migrations,
 * takže se nic nepřijme dvakrát. Při chybě zápisu se značka vrátí zpět,
 * proto lze zkusit znovu.</p>
 */
public class AuctionImports {

    /**
     * Prefix for the name-based UUID built in prepare, so the same source id, draft key and part
     * always give the same listing or claim id on every read.
     */
    private static final String NAMESPACE = "phoenixshop-auction-import:";

    /** Klíč v yml značky, kam ukládám, co už bylo přijato. */
    private static final String KEYS = "imported";

    /** Jméno prodejce nebo přihazujícího, když ho zdroj nezná. */
    private static final String UNKNOWN = "?";

    /** Názvy, kterými ostatní pluginy označují hlavní ekonomiku. */
    private static final Set<String> MAIN_ECONOMY = new HashSet<>(Arrays.asList(
        "vault", "money", "eco", "economy", "default", "vault currency", "vault/vault"
    ));

    private final PhoenixShop shop;
    private final AuctionHouse house;
    @Getter private final List<AuctionImport> importers;
    /**
     * Taken by compareAndSet in read and apply. Each path that ends a scan or write clears it
     * again, and so does each catch around scheduling, so a failure never leaves imports locked
     * out.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /** Vytvoří správce se všemi podporovanými pluginy. */
    public AuctionImports(final PhoenixShop shop, final AuctionHouse house) {
        this.shop = shop;
        this.house = house;
        // Every importer receives the parent of this plugin's data folder, not the data folder
        // itself.
        final File plugins = shop.getDataFolder().getParentFile();
        this.importers = Collections.unmodifiableList(Arrays.<AuctionImport>asList(
            new ZAuctionHouseImport(plugins),
            new PlayerAuctionsImport(plugins),
            new CrazyAuctionsImport(plugins),
            new KiranhartAuctionHouseImport(plugins),
            new ElaineAuctionHouseImport(plugins)
        ));
    }

    /** Správce aktuálního aukčního domu, nebo nic, když je vypnutý. */
    public AuctionManager manager() {
        // May be null; prepare and apply both check for that before using it.
        return this.house.getManager();
    }

    /**
     * První fáze: přečte data z cizího pluginu na vedlejším vlákně a skládá
     * náhled.
     *
     * @param source zdroj dat
     * @param viewer hráč, kterému se časem vypíše hláška
     * @param ready připravený náhled, volaný zpátky na hlavním vlákně
     */
    public void read(final AuctionImport source, final Player viewer, final Consumer<Prepared> ready) {
        // When another scan or write holds the flag, the viewer only gets the busy message and
        // ready is never called.
        if (!this.running.compareAndSet(false, true)) {
            viewer.sendMessage(Translations.t("auction-house.import.busy"));
            return;
        }
        viewer.sendMessage(Translations.t("auction-house.import.reading", "%name%", source.getPluginName()));
        try {
            this.shop.getScheduler().runAsync(() -> {
                final AuctionImportReport report = this.scan(source);
                // The flag is released right after the scan and before the hop back to the
                // player's thread, so prepare and the wait for confirmation are not covered by it.
                this.running.set(false);
                this.shop.getScheduler().runSync(viewer, () -> {
                    // If the viewer left during the scan, the report is dropped and ready is not
                    // called.
                    if (viewer.isOnline()) ready.accept(this.prepare(source, report, viewer));
                });
            });
        } catch (final RuntimeException ex) {
            // Scheduling itself failed, so no task will ever clear the flag; clear it here before
            // rethrowing.
            this.running.set(false);
            throw ex;
        }
    }

    /**
     * Přečte zdroj. Chyba značky nebo čtení se zaloguje a v hlášení se
     * objeví jako přeskočená položka.
     */
    private AuctionImportReport scan(final AuctionImport source) {
        final Set<String> imported;
        try {
            imported = this.imported(source);
        } catch (final Exception ex) {
            this.shop.getLogger().error("Could not read " + this.markerPath(source)
                + ", so nothing is imported from " + source.getPluginName(), ex);
            // With an unreadable marker the source is not read at all; the report holds only one
            // unreadable skip naming the marker path.
            final AuctionImportReport failed = new AuctionImportReport(source.getPluginName(), Collections.emptySet());
            failed.skip("unreadable", "%error%", this.markerPath(source));
            return failed;
        }
        final AuctionImportReport report = new AuctionImportReport(source.getPluginName(), imported);
        try {
            source.read(report);
        } catch (final Exception | LinkageError ex) {
            this.shop.getLogger().error("Could not read the auction data of " + source.getPluginName(), ex);
            // A fresh report is used, dropping any drafts the source added before it failed.
            final AuctionImportReport failed = new AuctionImportReport(source.getPluginName(), imported);
            failed.skip("unreadable", "%error%", AuctionImport.firstLine(ex));
            return failed;
        }
        return report;
    }

    /**
     * Z přečtených návrhů sestaví nabídky a nároky. ID se odvozuje ze zdroje
     * a klíče návrhu, takže je při opakovaném čtení stejné. Návrh s neznámou
     * měnou nebo nulovou cenou se přeskočí.
     */
    private Prepared prepare(final AuctionImport source, final AuctionImportReport report, final Player viewer) {
        final Prepared prepared = new Prepared(source, report);
        final AuctionManager manager = this.manager();
        if (manager == null) {
            viewer.sendMessage(Translations.t("auction-house.import.house-off-chat"));
            // With the house off, the preview is returned with no entries, so Prepared.isEmpty is
            // true.
            return prepared;
        }
        final List<Currency> offered = manager.currencies();
        // The first offered currency stands in for empty and main-economy names; with no
        // currencies it is null, and those drafts are skipped.
        final Currency fallback = offered.isEmpty() ? null : offered.get(0);
        // Caches one lookup per distinct currency name, so resolve runs once per name instead of
        // once per draft.
        final Map<String, Currency> resolved = new HashMap<>();
        final long now = System.currentTimeMillis();
        final long duration = manager.defaultDuration();
        for (final AuctionImportReport.Draft draft : report.getDrafts()) {
            // For example, source id zah, key abc and part 2 hash the bytes of
            // phoenixshop-auction-import:zah:abc:2, giving the same UUID every time this draft is
            // prepared.
            final String id = UUID.nameUUIDFromBytes((NAMESPACE + source.getId() + ':'
                + draft.getKey() + ':' + draft.getPart()).getBytes(StandardCharsets.UTF_8)).toString();
            // A draft without a positive creation time is stamped with the time of preparation.
            final long created = draft.getCreated() > 0L ? draft.getCreated() : now;
            if (draft.getKind() == AuctionImportReport.Kind.ITEM) {
                // Item claims need no currency or price, so they skip currency lookup and price
                // checks; the stack is cloned so the claim does not share the draft's item.
                prepared.add(draft, new Claim(id, draft.getOwner(), draft.getItem().clone(),
                    null, 0.0D, draft.getReason(), created));
                continue;
            }
            final Currency currency = resolved.computeIfAbsent(String.valueOf(draft.getCurrency()),
                key -> resolve(manager, draft.getCurrency(), fallback));
            if (currency == null) {
                report.skip("currency-unknown", "%currency%", String.valueOf(draft.getCurrency()));
                continue;
            }
            final boolean money = draft.getKind() == AuctionImportReport.Kind.MONEY;
            // Money claims and listings pass opposite flags to the currency's rounding.
            final double price = currency.round(draft.getPrice(), !money);
            // Anything that rounds to zero or below, within 1e-06, counts as a bad price.
            if (price <= 1e-06) {
                report.skip("bad-price");
                continue;
            }
            if (money) {
                prepared.add(draft, new Claim(id, draft.getOwner(), null,
                    currency.getIdentifier(), price, draft.getReason(), created));
                continue;
            }
            final Listing listing = new Listing(id, draft.getOwner(),
                draft.getKind() == AuctionImportReport.Kind.AUCTION, created);
            listing.setSellerName(draft.getOwnerName() == null ? UNKNOWN : draft.getOwnerName());
            listing.setItem(draft.getItem().clone());
            listing.setCurrency(currency.getIdentifier());
            listing.setPrice(price);
            // An end time is kept only while still in the future. For example, with now 1000, a
            // draft end of 900 and a default duration of 500, the listing ends at 1500.
            listing.setEnds(draft.getEnds() > now ? draft.getEnds() : now + duration);
            // Only auctions with a known bidder and a positive rounded bid carry the bid over.
            if (listing.isAuction() && draft.getBidder() != null) {
                final double bid = currency.round(draft.getBid(), true);
                if (bid > 1e-06) {
                    // The price is lowered so it never exceeds the bid: price 100 with bid 80
                    // gives price 80, bid 80, and a bid count of 1, since only one bid is carried.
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
     * Najde v novém aukčním domě měnu podle názvu z cizího pluginu. Zkouší
     * celý název i jeho části oddělené lomítkem, dvojtečkou nebo ±. Prázdný
     * název a názvy hlavní ekonomiky vedou na výchozí měnu, jinak se vrátí
     * null a nabídka se přeskočí.
     */
    private static Currency resolve(final AuctionManager manager, final String raw, final Currency fallback) {
        // A null or blank name means the source did not say, so the default currency is used.
        if (raw == null || raw.trim().isEmpty()) return fallback;
        final List<String> candidates = new ArrayList<>();
        // Candidates are the whole trimmed name first, then each non-blank part: Vault/money gives
        // Vault/money, Vault and money, in that order.
        candidates.add(raw.trim());
        for (final String part : raw.split("[/:±]")) {
            if (!part.trim().isEmpty()) candidates.add(part.trim());
        }
        // The first candidate, in that order, that names a currency with an available provider
        // wins.
        for (final String candidate : candidates) {
            final Currency found = manager.currency(candidate);
            if (found != null && found.getProvider().isAvailable()) return found;
        }
        // Main-economy names are matched without regard to case, and only after no real currency
        // matched.
        for (final String candidate : candidates) {
            if (MAIN_ECONOMY.contains(candidate.toLowerCase(Locale.ROOT))) return fallback;
        }
        // Null makes prepare skip the draft as currency-unknown.
        return null;
    }

    /**
     * Druhá fáze: na vedlejším vlákně zapíše to, co autor potvrdil. Značka se
     * uloží před zápisem do aukčního domu a při chybě se vrátí zpět.
     */
    public void apply(final Prepared prepared, final Player viewer) {
        // The manager is checked before the flag is taken, so an off house never locks imports.
        final AuctionManager manager = this.manager();
        if (manager == null) {
            viewer.sendMessage(Translations.t("auction-house.import.house-off-chat"));
            return;
        }
        if (!this.running.compareAndSet(false, true)) {
            viewer.sendMessage(Translations.t("auction-house.import.busy"));
            return;
        }
        try {
            this.shop.getScheduler().runAsync(() -> this.write(manager, prepared, viewer));
        } catch (final RuntimeException ex) {
            this.running.set(false);
            throw ex;
        }
    }

    private void write(final AuctionManager manager, final Prepared prepared, final Player viewer) {
        final AuctionImport source = prepared.getSource();
        final Set<String> before;
        try {
            // The marker is read again at write time instead of reusing the scan's set. Applying
            // the same preview twice therefore skips every entry as already-imported the second
            // time.
            before = this.imported(source);
        } catch (final Exception ex) {
            this.running.set(false);
            this.markerFailed(source, ex, viewer);
            return;
        }
        final List<Listing> listings = new ArrayList<>();
        final List<Claim> claims = new ArrayList<>();
        // Several entries can share one draft key when a draft has several parts, so the set holds
        // each key once.
        final Set<String> keys = new LinkedHashSet<>();
        final Tally tally = new Tally();
        for (final Entry entry : prepared.getEntries()) {
            if (before.contains(entry.getKey())) {
                prepared.getReport().skip("already-imported");
                continue;
            }
            keys.add(entry.getKey());
            tally.count(entry);
            if (entry.getListing() != null) listings.add(entry.getListing());
            else claims.add(entry.getClaim());
        }
        // With nothing new, nothing is saved and the summary reports zero imported.
        if (keys.isEmpty()) {
            this.running.set(false);
            this.tell(viewer, summary(prepared, tally, 0, true));
            return;
        }
        // The new marker content is the old keys plus the new ones, in order.
        final Set<String> after = new LinkedHashSet<>(before);
        after.addAll(keys);
        try {
            // The marker is saved before the manager gets anything, so a crash afterwards cannot
            // import these keys again. A failed save stops before any listing or claim is written.
            this.save(source, after);
        } catch (final IOException ex) {
            this.running.set(false);
            this.markerFailed(source, ex, viewer);
            return;
        }
        // The completed value is counted as already-present skips in the summary, with null read
        // as zero.
        manager.importEntries(listings, claims).whenComplete((present, error) -> {
            if (error != null) {
                this.shop.getLogger().error("Could not save the auction house migration from "
                    + source.getPluginName() + ", nothing of it was imported", error);
                // The flag stays set here because undo clears it only once the old marker is back.
                this.undo(source, before);
                this.tell(viewer, Translations.t("auction-house.import.failed",
                    "%name%", source.getPluginName(), "%error%", AuctionImport.firstLine(error)));
                return;
            }
            // Success clears the flag before logging and messaging.
            this.running.set(false);
            this.shop.getLogger().info(viewer.getName() + " migrated " + listings.size()
                + " listings and " + claims.size() + " collection bin entries from "
                + source.getPluginName() + " into the auction house.");
            this.tell(viewer, summary(prepared, tally, present == null ? 0 : present, true));
        });
    }

    /** Vrátí zpátky značku tak, jak byla. */
    private void undo(final AuctionImport source, final Set<String> before) {
        try {
            // The marker is restored on its own async task. The flag is cleared in finally, only
            // after the restore attempt, so no new import reads the marker midway.
            this.shop.getScheduler().runAsync(() -> {
                try {
                    this.save(source, before);
                } catch (final IOException ex) {
                    // If the restore fails, the new keys stay in the marker, and those drafts keep
                    // being skipped until the keys are removed by hand.
                    this.shop.getLogger().error("Could not reset " + this.markerPath(source)
                        + " after a failed migration. Remove the new keys by hand to try again.", ex);
                } finally {
                    this.running.set(false);
                }
            });
        } catch (final RuntimeException ex) {
            // Scheduling the restore failed, so the marker keeps the new keys; only the flag is
            // cleared.
            this.running.set(false);
            this.shop.getLogger().error("Could not reset " + this.markerPath(source), ex);
        }
    }

    private void markerFailed(final AuctionImport source, final Exception error, final Player viewer) {
        // The log gets the full exception, while the player sees the display path and the first
        // line of the error.
        this.shop.getLogger().error("Could not use " + this.markerPath(source)
            + ", nothing was imported from " + source.getPluginName(), error);
        this.tell(viewer, Translations.t("auction-house.import.marker-failed",
            "%file%", this.markerPath(source), "%error%", AuctionImport.firstLine(error)));
    }

    private void tell(final Player viewer, final String[] lines) {
        try {
            // Messages go through the viewer's scheduler and only to an online viewer, because
            // tell is called from async tasks and callbacks.
            this.shop.getScheduler().runSync(viewer, () -> {
                if (viewer.isOnline()) viewer.sendMessage(lines);
            });
        } catch (final RuntimeException ex) {
            // A scheduling failure is only logged as a warning, since the import result has
            // already been settled.
            this.shop.getLogger().warn("Could not message " + viewer.getName()
                + " about the auction house migration: " + ex.getMessage());
        }
    }

    private void tell(final Player viewer, final List<String> lines) {
        this.tell(viewer, lines.toArray(new String[0]));
    }

    /** Shrne náhled, aby autor před potvrzením viděl, co se přijme. */
    public List<String> preview(final Prepared prepared) {
        // Every entry is counted, including ones already in the marker; those show up as
        // already-imported only when write runs.
        final Tally tally = new Tally();
        for (final Entry entry : prepared.getEntries()) tally.count(entry);
        return summary(prepared, tally, 0, false);
    }

    /**
     * When chat is false, the done or nothing header and the turn-off hint are left out, giving
     * the preview form.
     */
    private static List<String> summary(final Prepared prepared, final Tally tally, final int present, final boolean chat) {
        final AuctionImportReport report = prepared.getReport();
        final String name = prepared.getSource().getPluginName();
        final List<String> lines = new ArrayList<>();
        // The header is chosen by whether anything at all was counted.
        if (chat) lines.addAll(Arrays.asList(Translations.t(tally.total() > 0
            ? "auction-house.import.done" : "auction-house.import.nothing", "%name%", name)));
        lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.listings",
            "%count%", String.valueOf(tally.listings))));
        lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.auctions",
            "%count%", String.valueOf(tally.auctions), "%bids%", String.valueOf(tally.bids))));
        lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.items",
            "%count%", String.valueOf(tally.items))));
        lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.money",
            "%count%", String.valueOf(tally.money))));
        // For example, 3 report skips and 2 already-present entries give a total of 5, followed by
        // one reason line per skip signature and an already-present line of 2.
        final int skipped = report.countSkipped() + present;
        if (skipped > 0) {
            lines.addAll(Arrays.asList(Translations.t("auction-house.import.found.skipped",
                "%count%", String.valueOf(skipped))));
            for (final Map.Entry<List<String>, Integer> entry : report.getSkipped().entrySet()) {
                lines.add(line("reasons", entry.getKey(), entry.getValue()));
            }
            if (present > 0) lines.add(line("reasons", Collections.singletonList("already-present"), present));
        }
        for (final Map.Entry<List<String>, Integer> entry : report.getNotes().entrySet()) {
            lines.add(line("notes", entry.getKey(), entry.getValue()));
        }
        // The hint to turn off the old plugin appears only after a write that took something.
        if (chat && tally.total() > 0) lines.addAll(Arrays.asList(
            Translations.t("auction-house.import.turn-off", "%name%", name)));
        return lines;
    }

    /** Přeloží důvod nebo poznámku na řádek souhrnu. */
    private static String line(final String group, final List<String> signature, final int count) {
        // The first element of the signature is the reason key; the rest are placeholder and value
        // pairs, as passed to report.skip, followed by %count%.
        final List<Object> values = new ArrayList<>(signature.subList(1, signature.size()));
        values.add("%count%");
        values.add(String.valueOf(count));
        // For example, currency-unknown, %currency%, gems with count 2 looks up
        // auction-house.import.reasons.currency-unknown with %currency% gems and %count% 2.
        final String text = Translations.t("auction-house.import." + group + '.' + signature.get(0),
            values.toArray())[0];
        // The translated text fills both %reason% and %note%, so either the line template or the
        // note template can use it.
        return Translations.t("auction-house.import.found." + ("notes".equals(group) ? "note" : "line"),
            "%reason%", text, "%note%", text, "%count%", String.valueOf(count))[0];
    }

    private String markerPath(final AuctionImport source) {
        // Display path for logs and messages only; the real file comes from marker.
        return this.shop.getDataFolder().getName() + "/migrations/auction-house-" + source.getId() + ".yml";
    }

    private File marker(final AuctionImport source) {
        return new File(new File(this.shop.getDataFolder(), "migrations"),
            "auction-house-" + source.getId() + ".yml");
    }

    private Set<String> imported(final AuctionImport source) throws Exception {
        final File file = this.marker(source);
        final Set<String> keys = new HashSet<>();
        // A missing marker means nothing has been imported yet. A load or parse error is thrown to
        // the caller, which treats it as a marker failure.
        if (!file.isFile()) return keys;
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        keys.addAll(yaml.getStringList(KEYS));
        return keys;
    }

    private void save(final AuctionImport source, final Set<String> keys) throws IOException {
        final File file = this.marker(source);
        final YamlConfiguration yaml = new YamlConfiguration();
        final Path target = file.toPath();
        yaml.set(KEYS, new ArrayList<>(keys));
        // The migrations folder is created first so the first save for a source succeeds.
        Files.createDirectories(target.getParent());
        final Path temporary = target.resolveSibling(file.getName() + ".tmp");
        // The new content goes to a .tmp sibling and is then moved over the target, so a failed
        // write leaves the existing marker untouched.
        Files.write(temporary, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Výsledek první fáze připravený k potvrzení. */
    @Getter
    public static final class Prepared {

        private final AuctionImport source;
        private final AuctionImportReport report;
        /**
         * Entries keep draft order, and each one holds either a listing or a claim, never both.
         */
        private final List<Entry> entries = new ArrayList<>();

        private Prepared(final AuctionImport source, final AuctionImportReport report) {
            this.source = source;
            this.report = report;
        }

        private void add(final AuctionImportReport.Draft draft, final Listing listing) {
            this.entries.add(new Entry(draft.getKey(), listing, null));
        }

        private void add(final AuctionImportReport.Draft draft, final Claim claim) {
            this.entries.add(new Entry(draft.getKey(), null, claim));
        }

        /** Je v tom vůbec něco přijatelného? */
        public boolean isEmpty() {
            // Also true when the house was off or every draft was skipped.
            return this.entries.isEmpty();
        }

    }

    /**
     * Pairs a draft key with what was built from it. Tally.count and write rely on exactly one of
     * listing and claim being non-null.
     */
    @Getter
    private static final class Entry {

        private final String key;
        private final Listing listing;
        private final Claim claim;

        private Entry(final String key, final Listing listing, final Claim claim) {
            this.key = key;
            this.listing = listing;
            this.claim = claim;
        }

    }

    /** Kolik čeho se přijme, aby to bylo vidět v souhrnu. */
    private static final class Tally {

        /**
         * The listings field counts fixed-price listings only; auctions are counted separately.
         */
        private int listings;
        private int auctions;
        private int bids;
        private int items;
        private int money;

        /**
         * Each entry is counted once as a fixed-price listing, an auction, a money claim or an
         * item claim. Auctions that carry a bid are also counted in bids.
         */
        private void count(final Entry entry) {
            if (entry.getListing() != null) {
                if (!entry.getListing().isAuction()) this.listings++;
                else {
                    this.auctions++;
                    if (entry.getListing().hasBids()) this.bids++;
                }
            } else if (entry.getClaim().isMoney()) this.money++;
            else this.items++;
        }

        /**
         * Bids are left out because every bid entry is already counted among the auctions.
         */
        private int total() {
            return this.listings + this.auctions + this.items + this.money;
        }

    }

}
