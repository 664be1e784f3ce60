/*
 * Collects what a shop importer read: shops, player shops, transactions, per-player counters,
 * stock, sell boosts, rotations, keyed price modifiers, item currencies and translatable warnings.
 * Importers fill it through the add overloads and warnKey. keepImported can then trim the shops to
 * a chosen set, and the count methods and hasPlayerData summarize whatever the lists hold when
 * they are called. Each warning carries a text signature built from its key and placeholder
 * values; that signature deduplicates warnings per file and lets hasWarning find them by key.
 */
package com.norsavo.phoenixshop.migration;

import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.storage.models.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
public class ImportReport {
    /**
     * Name of the importer; keepImported's warning uses it as the file.
     */
    private final String importer;
    private final List<Shop> shops = new ArrayList<Shop>();
    private final List<PlayerShop> playerShops = new ArrayList<PlayerShop>();
    private final List<Transaction> transactions = new ArrayList<Transaction>();
    private final List<Counter> counters = new ArrayList<Counter>();
    private final List<Stock> stock = new ArrayList<Stock>();
    private final List<SellBoost> sellBoosts = new ArrayList<SellBoost>();
    private final List<Rotation> rotations = new ArrayList<Rotation>();
    /**
     * Linked maps keep entries in insertion order, and a second put under the same key replaces
     * the first.
     */
    private final Map<String, PriceModifier> priceModifiers = new LinkedHashMap<String, PriceModifier>();
    private final Map<String, ItemCurrency> itemCurrencies = new LinkedHashMap<String, ItemCurrency>();
    /**
     * Entries come through add(Warning), which skips a warning whose file and signature are both
     * already present.
     */
    private final List<Warning> warnings = new ArrayList<Warning>();
    /**
     * Names passed to written(String); because this is a set, a repeated name is stored once.
     */
    private final Set<String> written = new HashSet<String>();

    public ImportReport(String importer) {
        this.importer = importer;
    }

    /**
     * Drops the shops that were not picked and reports how many were left out; nothing is
     * reported when no shop remains.
     *
     * @param picks the identifiers to keep.
     * @param limit the shop limit, for the warning.
     */
    public void keepImported(Collection<String> picks, int limit) {
        int before = shops.size();

        // A shop is dropped when its identifier is not contained in picks; when picks is a List,
        // each check is a linear search.
        shops.removeIf(found -> !picks.contains(found.getIdentifier()));
        // If nothing remains, for example when no pick matched, the method returns without a
        // warning even though every shop was removed.
        if (shops.isEmpty()) {
            return;
        }

        List<String> kept = new ArrayList<String>();
        for (Shop shop : shops) {
            kept.add(shop.getIdentifier());
        }
        // The first argument is the number removed: 5 shops with picks matching 2 gives 5 - 2 = 3,
        // reported together with the kept identifiers joined as 'a, b'.
        picked(before - shops.size(), String.join(", ", kept), limit);
    }

    private void picked(int left, String shops, int limit) {
        // There is no warning when every shop was picked, because left is then 0.
        if (left > 0) {
            warnKey(importer, "import.reasons.lite-shop-picked",
                    "%count%", String.valueOf(left), "%shop%", shops, "%limit%", String.valueOf(limit));
        }
    }

    public void add(Shop shop) {
        shops.add(shop);
    }

    public void add(PlayerShop shop) {
        playerShops.add(shop);
    }

    public void add(Transaction transaction) {
        transactions.add(transaction);
    }

    public void add(Counter counter) {
        counters.add(counter);
    }

    public void add(Stock entry) {
        stock.add(entry);
    }

    public void add(SellBoost boost) {
        sellBoosts.add(boost);
    }

    public void add(Rotation rotation) {
        rotations.add(rotation);
    }

    /**
     * Reports a translatable warning for a file.
     *
     * @param file   the file involved.
     * @param key    the message key.
     * @param values the message's placeholders.
     */
    public void warnKey(String file, String key, Object... values) {
        // The signature is the key followed by Arrays.deepToString of the values. For example, key
        // k with '%count%', '3' gives 'k[%count%, 3]', and no values give 'k[]'.
        add(new Warning(file, Translatable.key(key, values), key + Arrays.deepToString(values)));
    }

    private void add(Warning warning) {
        // The same warning for the same file is only reported once
        for (Warning existing : warnings) {
            if (existing.getFile().equals(warning.getFile()) && existing.getSignature().equals(warning.getSignature())) {
                return;
            }
        }
        warnings.add(warning);
    }

    /**
     * Whether a warning with the given key was reported.
     *
     * @param key the warning key, without its placeholders.
     * @return whether it was reported.
     */
    public boolean hasWarning(String key) {
        for (Warning warning : warnings) {
            // Appending '[' means only the full key matches, whatever its values: 'import.a' finds
            // 'import.a[...]' but not 'import.ab[...]'.
            if (warning.getSignature().startsWith(key + "[")) {
                return true;
            }
        }

        return false;
    }

    public void written(String shop) {
        written.add(shop);
    }

    public boolean hasPlayerData() {
        // Player shops, sell boosts and rotations don't count as player data here.
        return !transactions.isEmpty() || !counters.isEmpty() || !stock.isEmpty();
    }

    public int countPlayers() {
        // Only counters are read; each distinct player UUID counts once, however many counters it
        // has.
        Set<UUID> players = new HashSet<UUID>();
        for (Counter counter : counters) {
            players.add(counter.getPlayer());
        }
        return players.size();
    }

    public int countCategories() {
        int count = 0;
        // Sums over the shops held now, so after keepImported only the kept shops count.
        for (Shop shop : shops) {
            count += shop.getCategories().size();
        }
        return count;
    }

    public int countItems() {
        int count = 0;
        // Adds up the item list sizes of every category in every held shop; an item listed in two
        // categories counts twice.
        for (Shop shop : shops) {
            for (Category category : shop.getCategories()) {
                count += category.getItems().size();
            }
        }
        return count;
    }

    /**
     * reason holds the translatable message, and signature is the key-plus-values string that
     * add(Warning) and hasWarning compare.
     */
    @Getter
    @AllArgsConstructor
    public static class Warning {
        private final String file;
        private final Translatable reason;
        private final String signature;
    }

    /**
     * How many units one player bought and sold of one item, named by shop, category and item.
     */
    @Getter
    @AllArgsConstructor
    public static class Counter {
        private final UUID player;
        private final String shop;
        private final String category;
        private final String item;
        private final int bought;
        private final int sold;
    }

    /**
     * Remaining amount for one item, named by shop, category and item.
     */
    @Getter
    @AllArgsConstructor
    public static class Stock {
        private final String shop;
        private final String category;
        private final String item;
        private final int remaining;
    }

    @Getter
    @AllArgsConstructor
    public static class ItemCurrency {
        private final String identifier;
        private final String material;
        private final String name;
        private final String displayName;
    }

    /**
     * A multiplier tied to a permission, along with shop, category and item fields.
     */
    @Getter
    @AllArgsConstructor
    public static class SellBoost {
        private final String identifier;
        private final String permission;
        private final double multiplier;
        private final String shop;
        private final String category;
        private final String item;
    }

    /**
     * Buy and sell values tied to a permission; the priceModifiers map keys them by a string.
     */
    @Getter
    @AllArgsConstructor
    public static class PriceModifier {
        private final String permission;
        private final double buy;
        private final double sell;
    }

    /**
     * Rotation data for a shop category: the schedule text, the shown count, repeat and broadcast
     * flags, and chances keyed by string.
     */
    @Getter
    @AllArgsConstructor
    public static class Rotation {
        private final String shop;
        private final String category;
        private final String schedule;
        private final int shown;
        private final boolean canRepeat;
        private final boolean broadcast;
        private final Map<String, Double> chances;
    }
}
