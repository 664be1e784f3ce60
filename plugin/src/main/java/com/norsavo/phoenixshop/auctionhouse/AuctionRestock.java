package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.auctionhouse.model.RestockState;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.sdk.compat.Materials;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.util.Text;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.inventory.ItemStack;

/**
 * Runs the server restock shelf: it keeps each entry's price state between rounds, works out the
 * next price of an entry and builds the items the entries list.
 */
public class AuctionRestock {

    public static final String DEFAULT_SELLER = "&6Server";
    public static final int MAX_STOCK = 100;

    private static final long MINUTE = 60_000L;
    private static final long DAY = 86_400_000L;
    private static final double PERCENT = 100.0;
    /** Prefix stripped from vanilla item ids. */
    private static final String VANILLA = "minecraft:";

    private final PhoenixShop plugin;
    private final AuctionConfiguration configuration;
    private final AuctionStore store;
    private final Map<String, RestockState> states = new ConcurrentHashMap<>();
    private volatile long lastRound;

    public AuctionRestock(PhoenixShop plugin, AuctionConfiguration configuration, AuctionStore store) {
        this.plugin = plugin;
        this.configuration = configuration;
        this.store = store;
    }

    /** Loads the saved per-entry state and takes the latest of their rounds as the last round. */
    public void load() throws SQLException {
        // Without saved state the last round is 0, so the first isDue() is true as soon as an
        // interval is set.
        store.loadRestock(states);
        long latest = 0;
        for (RestockState state : states.values()) latest = Math.max(latest, state.getRound());
        lastRound = latest;
    }

    public void clear() {
        states.clear();
        lastRound = 0;
    }

    /** Whether restocking is on and a full interval has passed since the last round. */
    public boolean isDue(long now) {
        if (!configuration.isRestockEnabled()) return false;
        long interval = interval();
        // Example: an interval of 30 seconds is raised to 60000 ms, and a round falls due once now
        // is 60000 ms past lastRound.
        return interval > 0 && now - lastRound >= interval;
    }

    public void started(long now) {
        lastRound = now;
    }

    /** Milliseconds between rounds, at least a minute, or {@code -1} when no interval is set. */
    public long interval() {
        long parsed = AuctionManager.parseDuration(configuration.getRestockInterval());
        return parsed <= 0 ? -1 : Math.max(MINUTE, parsed);
    }

    /** Milliseconds a round's listings stand, defaulting to the interval or else a day. */
    public long duration() {
        long parsed = AuctionManager.parseDuration(configuration.getRestockDuration());
        if (parsed > 0) return parsed;
        long interval = interval();
        return interval > 0 ? interval : DAY;
    }

    /** When the next round falls due, or {@code -1} when there is no interval. */
    public long nextRound() {
        long interval = interval();
        return interval <= 0 ? -1 : lastRound + interval;
    }

    /** The coloured seller name restock listings carry, defaulting to {@link #DEFAULT_SELLER}. */
    public String sellerName() {
        String name = configuration.getRestockSellerName();
        return Text.color(name == null || name.trim().isEmpty() ? DEFAULT_SELLER : name);
    }

    public Map<String, AuctionRestockItem> items() {
        Map<String, AuctionRestockItem> items = configuration.getRestockItems();
        // Returns a copy in configuration order, so callers may change it freely.
        return items == null ? Collections.emptyMap() : new LinkedHashMap<>(items);
    }

    public RestockState state(String entry) {
        return entry == null ? null : states.get(entry);
    }

    /**
     * The item an entry lists: its saved stack when one is stored and readable, otherwise the item
     * built from its id.
     */
    public ItemStack resolve(AuctionRestockItem entry) {
        String data = entry.getItemData();
        if (data != null && !data.trim().isEmpty()) {
            try {
                List<ItemStack> stored = BukkitSerialization.deserializeListFromBase64(data.trim());
                // An empty list, a null first stack or air falls back to the item id.
                if (!stored.isEmpty() && stored.get(0) != null && !stored.get(0).getType().isAir()) {
                    return stored.get(0).clone();
                }
            } catch (RuntimeException ex) {
                plugin.getLogger().warn("Could not read the saved item of a server restock entry ("
                        + entry.getItem() + "), using its item id instead: " + ex.getMessage());
            }
        }
        return resolve(entry.getItem());
    }

    /** Reads a saved stack, or {@code null} when the data is missing, unreadable or air. */
    public static ItemStack decode(String data) {
        if (data == null || data.trim().isEmpty()) return null;
        try {
            List<ItemStack> stored = BukkitSerialization.deserializeListFromBase64(data.trim());
            return stored.isEmpty() || stored.get(0) == null || stored.get(0).getType().isAir()
                    ? null : stored.get(0).clone();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Builds an item from an id: a {@code "namespace:id"} goes through that namespace's item hook,
     * anything else is matched as a material. Returns {@code null} when the id resolves to nothing.
     */
    public ItemStack resolve(String id) {
        if (id == null || id.trim().isEmpty()) return null;
        String wanted = id.trim();
        // The vanilla prefix is dropped case-insensitively, so "minecraft:stone" is matched as the
        // material "stone".
        if (wanted.toLowerCase(Locale.ROOT).startsWith(VANILLA)) wanted = wanted.substring(VANILLA.length());

        int split = wanted.indexOf(':');
        // A colon at index 0 is not treated as a namespace and goes to material matching.
        if (split > 0) {
            NamespacedItemHook hook = plugin.getHookRegistry() == null ? null
                    : plugin.getHookRegistry().getNamespacedHook(wanted.substring(0, split).toLowerCase(Locale.ROOT));
            ItemStack built = hook == null ? null : hook.getItemFromId(wanted.substring(split + 1));
            return built == null || built.getType().isAir() ? null : built.clone();
        }

        ItemStack built = Materials.match(wanted).map(ItemStack::new).orElse(null);
        return built == null || built.getType().isAir() ? null : built;
    }

    /**
     * Works out an entry's next price: the previous price when the base is unchanged, moved up when
     * the last stocked round sold out and down otherwise, or the base price when there is no state or
     * the base changed. A random swing is then applied, the price is clamped and rounded, and the
     * entry's state starts a new round at it.
     */
    public double advance(String entry, AuctionRestockItem item, Currency currency, long now) {
        double base = item.getPrice();
        RestockState state = states.get(entry);
        double anchor;
        // A base change larger than 1e-6 resets the anchor to the new base, discarding the old
        // price.
        if (state == null || Math.abs(state.getBase() - base) > 1.0e-6) {
            anchor = base;
        } else {
            anchor = state.getPrice();
            // A round that stocked nothing leaves the price unchanged apart from the swing.
            if (state.getStocked() > 0) {
                // Example: price 100, up 10 gives 110 on a sell-out; down 25 gives 75 otherwise.
                // The down step is capped at 100 percent, so the price never turns negative here.
                anchor *= state.soldOut()
                        ? 1 + Math.max(0, configuration.getRestockPriceUp()) / PERCENT
                        : 1 - Math.min(PERCENT, Math.max(0, configuration.getRestockPriceDown())) / PERCENT;
            }
        }
        double swing = Math.min(PERCENT, Math.max(0, configuration.getRestockPriceRandom()));
        // Example: random 20 multiplies by a factor between 0.8 and 1.2.
        if (swing > 0) anchor *= 1 + ThreadLocalRandom.current().nextDouble(-swing, swing) / PERCENT;
        // Clamping comes before rounding, so the rounded price may fall just outside the bounds.
        anchor = clamp(item, anchor);
        anchor = currency == null ? anchor : currency.round(anchor, true);
        if (state == null) states.put(entry, new RestockState(anchor, base, now, 0, 0));
        else state.start(anchor, base, now);
        return anchor;
    }

    /** Records how many listings a round actually created for {@code entry}. */
    public RestockState stocked(String entry, int count) {
        RestockState state = states.get(entry);
        // Only valid after advance() for the same entry; with no state this throws.
        state.setStocked(count);
        return state;
    }

    /** Keeps a price inside the entry's bounds where they are set. */
    private static double clamp(AuctionRestockItem item, double price) {
        double clamped = price;
        // A bound of zero or less means that side is unbounded; when min exceeds max, min wins.
        if (item.getMaxPrice() > 0) clamped = Math.min(item.getMaxPrice(), clamped);
        if (item.getMinPrice() > 0) clamped = Math.max(item.getMinPrice(), clamped);
        return clamped;
    }

    /**
     * Records the sale of a restock listing and queues its write. Returns {@code true} when the sale
     * was counted.
     */
    public boolean sold(Listing listing, List<AuctionStore.Write> writes) {
        RestockState state = state(listing.getRestockEntry());
        // The state decides whether this listing's creation time counts, so a sale from an older
        // round or a repeat is not counted or written.
        if (state == null || !state.sold(listing.getCreated())) return false;
        writes.add(store.restockSold(listing.getRestockEntry(), listing.getCreated()));
        return true;
    }

    /** Accounts for a restock listing coming back unsold. */
    public void unsold(Listing listing) {
        RestockState state = state(listing.getRestockEntry());
        if (state != null) state.unsold(listing.getCreated());
    }
}
