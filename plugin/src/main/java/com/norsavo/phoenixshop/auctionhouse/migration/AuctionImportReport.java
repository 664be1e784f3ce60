package com.norsavo.phoenixshop.auctionhouse.migration;

import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.inventory.ItemStack;

/**
 * Everything one {@link AuctionImport} found in another plugin's data.
 *
 * <p>An importer reports typed facts ({@link #listing}, {@link #auction}, {@link #item},
 * {@link #money}) and never touches storage itself; {@link AuctionImports} then previews the
 * numbers and writes them.</p>
 */
@Getter
public class AuctionImportReport {

    /** What kind of thing a {@link Draft} hands back. */
    public enum Kind{LISTING, AUCTION, ITEM, MONEY}

    private final String importer;
    /** Keys that were already migrated before: skipped, so running an import twice is harmless. */
    private final Set<String> imported;

    private final List<Draft> drafts = new ArrayList<>();
    /**
     * Internal duplicate check only; not exposed, unlike the other collections.
     */
    @Getter(AccessLevel.NONE)
    private final Set<String> seen = new HashSet<>();
    /**
     * Insertion order is kept, so the summary lists reasons in the order they were first reported.
     */
    private final Map<List<String>, Integer> skipped = new LinkedHashMap<>();
    private final Map<List<String>, Integer> notes = new LinkedHashMap<>();

    public AuctionImportReport(String importer, Set<String> imported) {
        this.importer = importer;
        this.imported = imported;
    }

    /**
     * A fixed price listing.
     *
     * @param ends when the listing ends, epoch millis
     */
    public void listing(String key, UUID seller, String sellerName, ItemStack item, String currency, double price, long created, long ends) {
        // Listings carry no bidder, bid or reason.
        add(new Draft(key, 0, Kind.LISTING, seller, sellerName, item, currency, price, created, ends, null, null, 0, null));
    }

    /**
     * An auction, with or without a standing bid.
     *
     * @param bidder the highest bidder, or {@code null}
     * @param bid the standing bid, ignored without a bidder
     */
    public void auction(String key, UUID seller, String sellerName, ItemStack item, String currency, double price, long created, long ends, UUID bidder, String bidderName, double bid) {
        // The bid is stored even when bidder is null; it is used only when a bidder is present.
        add(new Draft(key, 0, Kind.AUCTION, seller, sellerName, item, currency, price, created, ends, bidder, bidderName, bid, null));
    }

    /**
     * An item waiting in a collection bin.
     *
     * @param part an entry can carry several stacks, so each one gets its own part
     */
    public void item(String key, int part, UUID owner, ItemStack item, ClaimReason reason, long when) {
        // Items and money have no end, so ends is -1 and only the listing kinds use it.
        add(new Draft(key, part, Kind.ITEM, owner, null, item, null, 0, when, -1, null, null, 0, reason));
    }

    /** Money waiting in a collection bin. */
    public void money(String key, UUID owner, String currency, double amount, ClaimReason reason, long when) {
        // Non-positive amounts are dropped here, before the key checks, so they never reach the
        // drafts. Listing and auction prices are checked only later, after currency rounding.
        if(amount <= 0){
            skip("bad-price");
            return;
        }

        add(new Draft(key, 0, Kind.MONEY, owner, null, null, currency, amount, when, -1, null, null, 0, reason));
    }

    private void add(Draft draft) {
        // Only the key is checked here, not the part, so every part of a key migrated earlier is
        // skipped at once. Each part adds its own "already-imported" count.
        if(imported.contains(draft.getKey())){
            skip("already-imported");
            return;
        }

        // Duplicates are found by key and part, so "abc#0" and "abc#1" are both kept, but a second
        // "abc#0" is counted as a duplicate. The marker later records only the key.
        if(!seen.add(draft.getKey() + "#" + draft.getPart())){
            skip("duplicate");
            return;
        }

        drafts.add(draft);
    }

    /** @return whether the key was migrated in an earlier run */
    public boolean isImported(String key) {
        return imported.contains(key);
    }

    /** Counts one thing this importer left out, and says why. The note is translated on screen. */
    public void skip(String reason, String... extra) {
        skipped.merge(signature(reason, extra), 1, Integer::sum);
    }

    /**
     * A count of zero or less adds nothing and creates no empty reason line.
     */
    public void skip(int n, String reason, String... extra) {
        if(n > 0)
            skipped.merge(signature(reason, extra), n, Integer::sum);
    }

    /** Counts one thing this importer found, and names it. The note is translated on screen. */
    public void note(String note, String... extra) {
        notes.merge(signature(note, extra), 1, Integer::sum);
    }

    /**
     * This returns an immutable list used as a map key. Equal reason and extras merge into one
     * counter: two calls to skip("duplicate") give one entry with count 2, while a different extra
     * value gives a separate line.
     */
    private static List<String> signature(String key, String... extra) {
        List<String> signature = new ArrayList<>();
        signature.add(key);
        signature.addAll(Arrays.asList(extra));
        return Collections.unmodifiableList(signature);
    }

    /** @return how many drafts of the kind were collected */
    public int count(Kind kind) {
        int n = 0;

        for(Draft draft : drafts){
            if(draft.getKind() == kind)
                n++;
        }

        return n;
    }

    /** @return how many of the auctions come with a bidder */
    public int countBids() {
        int n = 0;

        for(Draft draft : drafts){
            if(draft.getKind() == Kind.AUCTION && draft.getBidder() != null)
                n++;
        }

        return n;
    }

    /** @return how many things the importer left out */
    public int countSkipped() {
        int n = 0;

        // This is the sum of all reason counts, not the number of distinct reasons.
        for(int amount : skipped.values()){
            n += amount;
        }

        return n;
    }

    /**
     * One thing an importer found, exactly as the seller left it.
     *
     * @param key stable identifier for the item in the source plugin, used to skip re-imports
     * @param part an entry can carry several stacks, so each one gets its own part
     */
    @Getter
    @RequiredArgsConstructor
    public static class Draft {
        private final String key;
        private final int part;
        private final Kind kind;
        private final UUID owner;
        /** May be {@code null} when the name is unknown. */
        private final String ownerName;
        private final ItemStack item;
        private final String currency;
        private final double price;
        /** When the seller put it up, epoch millis. Not positive when unknown. */
        private final long created;
        /** When it ends, epoch millis. */
        private final long ends;
        /** The highest bidder of an auction, or {@code null}. */
        private final UUID bidder;
        private final String bidderName;
        /**
         * Meaningful only together with a non-null bidder.
         */
        private final double bid;
        /** {@code null} when the kind is {@link Kind#LISTING} or {@link Kind#AUCTION} */
        private final ClaimReason reason;
    }
}
