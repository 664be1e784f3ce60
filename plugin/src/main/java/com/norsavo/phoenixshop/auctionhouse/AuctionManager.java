package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.model.Claim;
import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;
import com.norsavo.phoenixshop.auctionhouse.model.ItemCategory;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.auctionhouse.model.Sale;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.PremiumTeaser;
import com.norsavo.phoenixshop.internal.Translations;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.util.Text;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Runs the auction house: the live {@link Listing listings}, postings, bids, purchases, the
 * hand-out of items and money through the collection bins, watches and the expiry ticking.
 */
public class AuctionManager {

    private static final long SECOND = 1_000L;
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 86_400_000L;
    private static final double PERCENT = 100D;
    private static final int HISTORY_SIZE = 45;
    private static final int GUIDE_LOAD_LIMIT = 5_000;
    private static final int BUNDLE_LINES = 8;

    /** A task that does nothing. */
    private static final Runnable NOTHING = () -> { };

    /** Category filter value that shows every listing. */
    public static final String ALL = "all";
    /** Category id of listings no configured category matches. */
    public static final String OTHER = "other";

    private final PhoenixShop plugin;
    @Getter private final AuctionConfiguration configuration;
    private final AuctionWebhooks webhooks;
    private final AuctionStore store;
    private final ItemKeys keys;
    private final PriceGuide guide;
    @Getter private final AuctionRestock serverRestock;

    /** Live listings keyed by id. */
    private final Map<String, Listing> listings = new ConcurrentHashMap<>();
    /** Players holding unclaimed items and money. */
    private final Map<UUID, List<Claim>> claims = new ConcurrentHashMap<>();
    /** Players kept out of the house by staff. */
    private final Set<UUID> bans = ConcurrentHashMap.newKeySet();
    /**
     * Messages parked for players who were not online, waiting for their next join. Mirrored to
     * the database so a restart keeps them too.
     */
    private final Map<UUID, List<String>> notices = new ConcurrentHashMap<>();
    /** Players paused by {@link AuctionConfiguration#getSellCooldown()} and the time of their last listing. */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /** Listings a player follows, kept in memory and mirrored to the database. */
    private final Map<UUID, Set<String>> watches = new ConcurrentHashMap<>();
    /** Final-warning marks of listings: id to the smallest tier already sent. */
    private final Map<String, Long> reminded = new ConcurrentHashMap<>();
    /** Rises on every change to a listing. */
    private final AtomicLong version = new AtomicLong();

    /** Keeps the earliest expiry of the listings, so idle ticks can skip the house scan. */
    private final Object endsLock = new Object();
    private long earliestEnd = Long.MAX_VALUE;
    private volatile boolean closed;

    /**
     * Sets up the house. Loads nothing; data is read by {@link #load()}.
     *
     * @param plugin phoenixshop
     * @param configuration the parsed settings
     * @param webhooks the event feed, or {@code null}
     */
    public AuctionManager(PhoenixShop plugin, AuctionConfiguration configuration, AuctionWebhooks webhooks) {
        this.plugin = plugin;
        this.configuration = configuration;
        this.webhooks = webhooks;
        this.keys = new ItemKeys(plugin.getHookRegistry());
        // The price guide keeps at least one day of sales, even for a configured value of 0 or
        // less.
        this.guide = new PriceGuide(Math.max(1, configuration.getPriceGuideDays()) * DAY);
        this.store = new AuctionStore(plugin, plugin.getTransactionStore().getProvider());
        this.serverRestock = new AuctionRestock(plugin, configuration, store);
    }

    /** Opens the database and reloads the persisted listings, claims, bans, notices and watches. */
    public void load() throws SQLException {
        store.open();
        boolean lite = plugin.isLite();
        for (Listing listing : store.loadListings()) {
            // The lite edition skips server listings on load; they stay in the database untouched.
            if (lite && listing.isServer()) {
                continue;
            }
            listings.put(listing.getId(), listing);
            noteEnd(listing.getEnds());
        }
        invalidate();
        serverRestock.load();
        for (Claim claim : store.loadClaims()) {
            claims.computeIfAbsent(claim.getOwner(), owner -> new CopyOnWriteArrayList<>()).add(claim);
        }
        bans.addAll(store.loadBans());
        store.loadNotices(notices);
        store.loadWatches(watches);
        if (configuration.isPriceGuide()) {
            long since = System.currentTimeMillis() - Math.max(1, configuration.getPriceGuideDays()) * DAY;
            store.recentSales(since, GUIDE_LOAD_LIMIT).whenComplete((sales, error) -> {
                if (error != null) {
                    plugin.getLogger().error("Could not read the auction sales for the price guide", error);
                    return;
                }
                for (Sale sale : sales) {
                    if (sale.getItem() == null || sale.getItem().getAmount() <= 0)
                        continue;
                    // The guide stores the price per single item: 64 sold for 128 records 2 each.
                    guide.add(guideKey(sale.getItem(), sale.getCurrency()),
                            sale.getPrice() / sale.getItem().getAmount(), sale.getTime());
                }
            });
        }
    }

    /** Stops taking any more work, releases the database and drops the runtime state. */
    public void unload() {
        closed = true;
        store.close();
        listings.clear();
        claims.clear();
        bans.clear();
        notices.clear();
        cooldowns.clear();
        watches.clear();
        reminded.clear();
        guide.clear();
        serverRestock.clear();
        invalidate();
        synchronized(endsLock) {
            earliestEnd = Long.MAX_VALUE;
        }
    }

    /** Snapshot of all live listings. */
    public List<Listing> listings() {
        return new ArrayList<>(listings.values());
    }

    /** Running revision of the listings. Rises whenever anything changes. */
    public long version() {
        return version.get();
    }

    /** How many listings a seller currently runs, the count their listing limit checks. */
    public int countListings(UUID seller) {
        int found = 0;
        for (Listing listing : listings.values())
            if (listing.isSeller(seller))
                found++;
        return found;
    }

    /** One listing changed, was added or removed. */
    private void invalidate() {
        version.incrementAndGet();
    }

    /**
     * Remembers that a listing expires at {@code at}, pulling the shared earliest-expiry
     * forward when it expires sooner than anything already recorded.
     */
    private void noteEnd(long at) {
        synchronized(endsLock) {
            if (at < earliestEnd)
                earliestEnd = at;
        }
    }

    /** All live listings of one seller. */
    public List<Listing> listingsOf(UUID seller) {
        List<Listing> found = new ArrayList<>();
        for (Listing listing : listings.values())
            if (listing.isSeller(seller))
                found.add(listing);
        return found;
    }

    /** Checks that a listing handle is still the live one and was not sold or ended in between. */
    public boolean isActive(Listing listing) {
        return listing != null && listings.get(listing.getId()) == listing;
    }

    /** Unclaimed items and money of a player. */
    public List<Claim> claimsOf(UUID owner) {
        List<Claim> found = claims.get(owner);
        return found == null ? Collections.emptyList() : new ArrayList<>(found);
    }

    /** Whether a player shall not use the auction house. */
    public boolean isBanned(UUID player) {
        return bans.contains(player);
    }

    /** Bans or unbans a player. Returns whether this changed anything. */
    public boolean setBanned(UUID player, boolean banned) {
        boolean changed = banned ? bans.add(player) : bans.remove(player);
        if (changed)
            store.commitQuietly("the auction ban of " + player, store.setBanned(player, banned));
        return changed;
    }

    /** The viewer's recent sales, newest first. */
    public void sales(Player viewer, Consumer<List<Sale>> shown) {
        sales(viewer.getUniqueId(), viewer, shown);
    }

    /**
     * The recent sales of one player, newest first. Hands the result back on the server thread
     * while the viewer is online.
     */
    public void sales(UUID owner, Player viewer, Consumer<List<Sale>> shown) {
        store.sales(owner, HISTORY_SIZE).whenComplete((found, error) -> {
            if (error != null)
                plugin.getLogger().error("Could not read the auction history of " + owner, error);
            List<Sale> result = found == null ? new ArrayList<>() : found;
            plugin.getScheduler().runSync(viewer, () -> {
                if (viewer.isOnline())
                    shown.accept(result);
            });
        });
    }

    /** The configured currencies the house trades in, falling back to the default when none is usable. */
    public List<Currency> currencies() {
        List<Currency> found = new ArrayList<>();
        List<String> wanted = configuration.getCurrencies();
        if (wanted != null) {
            for (String id : wanted) {
                Currency currency = plugin.getCurrencies().get(id);
                if (currency != null && currency.getProvider().isAvailable() && !found.contains(currency))
                    found.add(currency);
            }
        }
        if (found.isEmpty()) {
            Currency fallback = plugin.getCurrencies().get(null);
            if (fallback != null)
                found.add(fallback);
        }
        return found;
    }

    /** Resolves a currency id, {@code null} for no id. */
    public Currency currency(String identifier) {
        return identifier == null ? null : plugin.getCurrencies().get(identifier);
    }

    /** Formats a price in the given currency using that currency's own formatting. */
    public String format(String currency, double amount) {
        return PlayerShop.format(currency(currency), amount);
    }

    /** The listing durations a seller may pick, in configured order. */
    public List<Long> durations() {
        List<Long> found = new ArrayList<>();
        if (configuration.getDurations() != null) {
            for (String text : configuration.getDurations()) {
                long millis = parseDuration(text);
                if (millis > 0 && !found.contains(millis))
                    found.add(millis);
            }
        }
        if (found.isEmpty())
            found.add(DAY);
        return found;
    }

    /** The duration preselected for new listings, or the first allowed one when it is not allowed. */
    public long defaultDuration() {
        long wanted = parseDuration(configuration.getDefaultDuration());
        List<Long> allowed = durations();
        return allowed.contains(wanted) ? wanted : allowed.get(0);
    }

    /**
     * Reads a duration of the configuration. Suffixes {@code s}, {@code m}, {@code h} and
     * {@code d} are understood, a plain number counts as seconds.
     *
     * @return the duration in milliseconds, or {@code -1} when the text is no duration
     */
    public static long parseDuration(String text) {
        if (text == null || text.trim().isEmpty())
            return -1;
        String value = text.trim().toLowerCase(Locale.ROOT);
        char unit = value.charAt(value.length() - 1);
        long factor;
        switch(unit) {
        case 's':
            factor = SECOND;
            break;
        case 'm':
            factor = MINUTE;
            break;
        case 'h':
            factor = HOUR;
            break;
        case 'd':
            factor = DAY;
            break;
        default:
            factor = -1;
            break;
        }
        try {
            // A plain number is read as seconds: "90" gives 90000, "2h" 7200000; text like "abc"
            // or "h" gives -1.
            return factor < 0 ? Long.parseLong(value) * SECOND
                    : Long.parseLong(value.substring(0, value.length() - 1)) * factor;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /** The listing fee due for posting at a price in the listing currency. */
    public double fee(double price) {
        return Math.max(0, configuration.getFeeFlat()) + price * Math.max(0, configuration.getFeePercent()) / PERCENT;
    }

    /** The sales tax due of a paid amount, from the listing snapshot or the house rate. */
    public double tax(Listing listing, double amount) {
        double rate = listing.getTax() >= 0 ? listing.getTax() : configuration.getSalesTax();
        // The rate is clamped to 0..100 percent; a negative listing tax means no snapshot and uses
        // the house rate.
        return amount * Math.max(0, Math.min(PERCENT, rate)) / PERCENT;
    }

    /**
     * The tax rate of a listing of this item in this currency: the house rate, replaced by a
     * {@link AuctionConfiguration#getCurrencyTaxes() currency override}, then by the first
     * matching {@link AuctionConfiguration#getItemTaxes() item override}, then lowered to the
     * smallest granted {@code phoenixshop.auction.tax.<percent>} permission.
     */
    public double taxRate(Player seller, ItemStack item, String currency) {
        double rate = configuration.getSalesTax();
        Double byCurrency = number(configuration.getCurrencyTaxes(), currency);
        if (byCurrency != null)
            rate = byCurrency;
        Map<String, Double> byItem = configuration.getItemTaxes();
        if (byItem != null) {
            for (Map.Entry<String, Double> entry : byItem.entrySet())
                if (matchesItem(item, entry.getKey())) {
                    Object raw = entry.getValue();
                    if (raw instanceof Number)
                        rate = ((Number) raw).doubleValue();
                    break;
                }
        }
        // phoenixshop lite ignores the tax permissions
        if (plugin.isLite())
            return Math.max(0, Math.min(PERCENT, rate));
        for (PermissionAttachmentInfo info : seller.getEffectivePermissions()) {
            String permission = info.getPermission().toLowerCase(Locale.ROOT);
            if (!info.getValue() || !permission.startsWith("phoenixshop.auction.tax."))
                continue;
            try {
                // The smallest granted rate wins, and it can only lower the configured rate, never
                // raise it.
                rate = Math.min(rate, Double.parseDouble(permission.substring("phoenixshop.auction.tax.".length())));
            } catch (NumberFormatException ignored) {
                plugin.getLogger().warn("Ignored auction tax permission " + permission + " of "
                        + seller.getName() + ": the tax is not a number.");
            }
        }
        return Math.max(0, Math.min(PERCENT, rate));
    }

    /** Reads the configured number of a key, matched without case. */
    private static Double number(Map<String, Double> values, String key) {
        if (values == null || key == null)
            return null;
        for (Map.Entry<String, Double> entry : values.entrySet())
            if (entry.getKey().equalsIgnoreCase(key)) {
                Object raw = entry.getValue();
                return raw instanceof Number ? ((Number) raw).doubleValue() : null;
            }
        return null;
    }

    /** Lowest accepted price of a listing in the given currency. */
    public double minPrice(String currency) {
        AuctionPriceRange range = range(currency);
        return range != null && range.getMinPrice() > 0 ? range.getMinPrice() : configuration.getMinPrice();
    }

    /** Highest accepted price of a listing in the given currency. */
    public double maxPrice(String currency) {
        AuctionPriceRange range = range(currency);
        return range != null && range.getMaxPrice() > 0 ? range.getMaxPrice() : configuration.getMaxPrice();
    }

    /** The configured price range of a currency, if its table holds one. */
    private AuctionPriceRange range(String currency) {
        Map<String, AuctionPriceRange> ranges = configuration.getCurrencyPrices();
        if (ranges == null || currency == null)
            return null;
        for (Map.Entry<String, AuctionPriceRange> entry : ranges.entrySet())
            if (entry.getKey().equalsIgnoreCase(currency))
                return entry.getValue();
        return null;
    }

    /** Checks a stack against the configured allow list, which holds only what it lists. */
    public boolean isAllowed(ItemStack item) {
        if (!configuration.isAllowListEnabled())
            return true;
        for (String allowed : nonNull(configuration.getAllowedPatterns()))
            if (matchesItem(item, allowed))
                return true;
        for (ItemStack exact : nonNull(configuration.getAllowedItems()))
            if (exact.isSimilar(item))
                return true;
        return false;
    }

    /**
     * Checks a stack against one configured item pattern, namespaced id, bare material name or
     * trailing {@code *} to match all of those prefixed with it.
     */
    public boolean matchesItem(ItemStack item, String pattern) {
        if (item == null || pattern == null || pattern.trim().isEmpty())
            return false;
        String wanted = pattern.trim().toLowerCase(Locale.ROOT);
        ItemKey key = keys.of(item);
        String material = item.getType().name().toLowerCase(Locale.ROOT);
        return wildcard(wanted, key.getId()) || wildcard(wanted, material) || wildcard(wanted, "minecraft:" + material);
    }

    /** Matches a configured pattern with a trailing {@code *} wildcard against a value. */
    private static boolean wildcard(String pattern, String value) {
        if (pattern.endsWith("*"))
            return value.startsWith(pattern.substring(0, pattern.length() - 1));
        return pattern.equals(value);
    }

    /**
     * The smallest amount a new bid on this listing has to reach: the current bid raised by the
     * configured minimum and step. For a listing nobody bid on yet, that is the starting price.
     */
    public double nextBid(Listing listing) {
        if (!listing.hasBids())
            return listing.getPrice();
        // The raise is the larger of the flat minimum and the percent of the current bid, at least
        // 0.000001 so a bid always rises, rounded up. Bid 100, minimum 1, 5 percent: next is 105.
        double raise = Math.max(configuration.getBidMinimum(), listing.getBid() * configuration.getBidPercent() / PERCENT);
        Currency currency = currency(listing.getCurrency());
        double next = listing.getBid() + Math.max(raise, 0.000001D);
        return currency == null ? next : currency.round(next, true);
    }

    /**
     * How many live listings a player may run: the config limit, raised by the highest granted
     * {@code phoenixshop.auction.limit.<number>} permission, capped by the edition.
     */
    public int limitOf(Player player) {
        int cap = Limits.auctionListings(plugin.getEdition());
        int limit = configuration.getListingLimit();
        // A negative configured limit means only the edition cap applies.
        if (limit < 0)
            return cap;
        // phoenixshop lite ignores the limit permissions
        if (plugin.isLite())
            return Math.min(limit, cap);
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String permission = info.getPermission().toLowerCase(Locale.ROOT);
            if (!info.getValue() || !permission.startsWith("phoenixshop.auction.limit."))
                continue;
            String suffix = permission.substring("phoenixshop.auction.limit.".length());
            // A wildcard or unlimited permission lifts even the edition cap.
            if ("*".equals(suffix) || "unlimited".equals(suffix))
                return Integer.MAX_VALUE;
            try {
                limit = Math.max(limit, Integer.parseInt(suffix));
            } catch (NumberFormatException ignored) {
                plugin.getLogger().warn("Ignored auction limit permission " + permission + " of " + player.getName()
                        + ": the limit is not a number.");
            }
        }
        // Permissions only raise the limit and the edition cap is not applied to them.
        return limit;
    }

    /**
     * Checks a stack against every configured block rule, patterns, exact items, names, lore and
     * the content of shulkers.
     */
    public boolean isBlocked(ItemStack item) {
        if (item == null)
            return false;
        for (String blocked : nonNull(configuration.getBlockedPatterns()))
            if (matchesItem(item, blocked))
                return true;
        for (ItemStack exact : nonNull(configuration.getBlockedItems()))
            if (exact.isSimilar(item))
                return true;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return false;
        if (meta.hasDisplayName() && containsAny(meta.getDisplayName(), configuration.getBlockedNames()))
            return true;
        if (meta.hasLore() && meta.getLore() != null)
            for (String line : meta.getLore())
                if (containsAny(line, configuration.getBlockedLore()))
                    return true;
        if (meta instanceof BlockStateMeta) {
            BlockStateMeta state = (BlockStateMeta) meta;
            if (state.hasBlockState() && state.getBlockState() instanceof ShulkerBox) {
                ShulkerBox box = (ShulkerBox) state.getBlockState();
                for (ItemStack inside : box.getInventory().getContents())
                    if (inside != null && isBlocked(inside))
                        return true;
            }
        }
        return false;
    }

    /** Checks a text against the configured fragments, ignoring colors and case. */
    private static boolean containsAny(String text, List<String> fragments) {
        String plain = Text.strip(text).toLowerCase(Locale.ROOT);
        for (String fragment : nonNull(fragments))
            if (!fragment.trim().isEmpty() && plain.contains(Text.strip(fragment).toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }

    private static <T> List<T> nonNull(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    /** Whether the house still takes work; tells the player when it is stopped. */
    public boolean isOpen(Player player) {
        if (!closed)
            return true;
        player.sendMessage(Translations.t("auction-house.unavailable"));
        return false;
    }

    /**
     * Whether the player may buy, bid or list now: the house is open and limited mode does not
     * pause trading. Tells the player the reason.
     */
    public boolean isTrading(Player player) {
        return isOpen(player) && !plugin.getLimitedMode().refuses(player);
    }

    /** Every name a search may find right now: the item names and seller names of the running listings. */
    public List<String> findNames() {
        Set<String> names = new TreeSet<>();
        for (Listing listing : listings.values()) {
            String item = Text.strip(listing.displayName()).toLowerCase(Locale.ROOT).trim();
            if (!item.isEmpty())
                names.add(item);
            String seller = Listing.plainName(listing.getSellerName());
            if (!seller.isEmpty())
                names.add(seller);
        }
        return new ArrayList<>(names);
    }

    /**
     * Everyone this house knows by name: players on the server and the sellers and bidders of
     * the running listings.
     */
    public List<String> knownNames() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Player online : Bukkit.getOnlinePlayers())
            names.add(online.getName());
        for (Listing listing : listings.values()) {
            if (!listing.isServer() && listing.getSellerName() != null && !listing.getSellerName().isEmpty())
                names.add(listing.getSellerName());
            if (listing.hasBids() && listing.getBidderName() != null && !listing.getBidderName().isEmpty())
                names.add(listing.getBidderName());
        }
        return new ArrayList<>(names);
    }

    /** The enabled category ids in menu order, prefixed by {@code all} and followed by the catch-all. */
    public List<String> categoryIds() {
        List<String> ids = new ArrayList<>();
        ids.add(ALL);
        if (configuration.getCategories() != null)
            for (Map.Entry<String, AuctionCategory> entry : configuration.getCategories().entrySet())
                if (entry.getValue() != null && entry.getValue().isEnabled())
                    ids.add(entry.getKey());
        ids.add(OTHER);
        return ids;
    }

    /** A category's display name, the built-in labels of the two pseudo categories included. */
    public String categoryLabel(String id) {
        if (ALL.equals(id) || OTHER.equals(id))
            return Translations.t("auction-house.categories." + id)[0];
        AuctionCategory category = configuration.getCategories() == null ? null : configuration.getCategories().get(id);
        return category == null || category.getName() == null || category.getName().isEmpty() ? id
                : Text.color(category.getName());
    }

    /** A category's menu icon, or {@code null} when it has none. */
    public ItemStack categoryIcon(String id) {
        AuctionCategory category = configuration.getCategories() == null ? null : configuration.getCategories().get(id);
        if (category == null || category.getIcon() == null)
            return null;
        return XMaterial.matchXMaterial(category.getIcon().trim()).map(XMaterial::parseItem).orElse(null);
    }

    /** Drops every remembered category of the live listings, so the next view assigns them anew. */
    public void recategorize() {
        for (Listing listing : listings.values())
            listing.categoryId(null);
        invalidate();
    }

    /** Returns the listing's category, assigning and remembering one the first time it is asked. */
    public String categoryOf(Listing listing) {
        // bundles always belong to the catch-all category
        if (listing.isBundle())
            return OTHER;
        String found = listing.categoryId();
        if (found == null) {
            found = classify(listing.getItem());
            listing.categoryId(found);
        }
        return found;
    }

    /**
     * Assigns a stack to the first matching enabled category, or {@link #OTHER} when none
     * matches.
     */
    private String classify(ItemStack item) {
        if (item == null || configuration.getCategories() == null)
            return OTHER;
        for (Map.Entry<String, AuctionCategory> entry : configuration.getCategories().entrySet()) {
            AuctionCategory category = entry.getValue();
            if (category != null && category.isEnabled() && matchesCategory(category, item))
                return entry.getKey();
        }
        return OTHER;
    }

    /** Whether a category matches a stack: by type, item pattern, name fragment or data key. */
    private boolean matchesCategory(AuctionCategory category, ItemStack item) {
        for (String type : nonNull(category.getTypes())) {
            ItemCategory known = ItemCategory.named(type);
            if (known != null && known.matches(item))
                return true;
        }
        for (String pattern : nonNull(category.getItems()))
            if (matchesItem(item, pattern))
                return true;
        if (!nonNull(category.getNameContains()).isEmpty() && containsAny(Text.itemName(item), category.getNameContains()))
            return true;
        List<String> dataKeys = nonNull(category.getDataKeys());
        ItemMeta meta = dataKeys.isEmpty() ? null : item.getItemMeta();
        if (meta == null)
            return false;
        for (String key : dataKeys) {
            NamespacedKey namespaced = NamespacedKey.fromString(key.trim().toLowerCase(Locale.ROOT));
            if (namespaced != null && meta.getPersistentDataContainer().getKeys().contains(namespaced))
                return true;
        }
        return false;
    }

    /** The price guide key of an item in a currency. */
    private String guideKey(ItemStack item, String currency) {
        return PriceGuide.key(keys.of(item).getId(), currency);
    }

    /** The measured price of an item, or {@code null} when the price guide is off. */
    public PriceGuide.Summary guide(ItemStack item, String currency) {
        if (!configuration.isPriceGuide() || item == null)
            return null;
        return guide.summary(guideKey(item, currency), System.currentTimeMillis());
    }

    /** Remembers a settled sale for the price guide. */
    private void remember(ItemStack item, String currency, double price) {
        if (!configuration.isPriceGuide() || item == null || item.getAmount() <= 0)
            return;
        guide.add(guideKey(item, currency), price / item.getAmount(), System.currentTimeMillis());
    }

    /**
     * Finds the selling or bidding player of a running listing by name.
     *
     * @return the id of the first player holding a listing under this name, or {@code null}
     */
    public UUID findByName(String name) {
        String wanted = Listing.plainName(name);
        if (wanted.isEmpty())
            return null;
        for (Listing listing : listings.values()) {
            if (!listing.isServer() && wanted.equals(Listing.plainName(listing.getSellerName())))
                return listing.getSeller();
            if (listing.hasBids() && wanted.equals(Listing.plainName(listing.getBidderName())))
                return listing.getBidder();
        }
        return null;
    }

    /**
     * Checks the things that hold a player back from listing anything at all: a ban, a disabled
     * world, a reached listing limit and the sell cooldown. Tells the player the reason.
     */
    public boolean mayList(Player player) {
        if (isBanned(player.getUniqueId())) {
            player.sendMessage(Translations.t("auction-house.banned"));
            return false;
        }
        for (String world : nonNull(configuration.getDisabledWorlds())) {
            if (world.equalsIgnoreCase(player.getWorld().getName())) {
                player.sendMessage(Translations.t("auction-house.world-disabled"));
                return false;
            }
        }
        int limit = limitOf(player);
        if (countListings(player.getUniqueId()) >= limit) {
            player.sendMessage(Translations.t("auction-house.limit-reached", "%limit%", String.valueOf(limit)));
            PremiumTeaser.limit(plugin, player, "auction-listings");
            return false;
        }
        Long last = cooldowns.get(player.getUniqueId());
        // The cooldown counts from the last listing; the remaining seconds round up, so 1 ms left
        // shows 1 second.
        long wait = last == null ? 0 : last + configuration.getSellCooldown() * SECOND - System.currentTimeMillis();
        if (wait > 0) {
            player.sendMessage(Translations.t("auction-house.cooldown", "%seconds%",
                    String.valueOf((wait + SECOND - 1) / SECOND)));
            return false;
        }
        return true;
    }

    /**
     * Gates a premium feature in phoenixshop lite: shows staff the premium hint and returns
     * true, meaning the caller must not run the feature.
     */
    public boolean premiumOnly(CommandSender sender, String feature) {
        if (!plugin.isLite())
            return false;
        if (Permissions.ADMIN.has(sender) || sender.hasPermission("phoenixshop.auction.admin"))
            PremiumTeaser.feature(plugin, sender, feature);
        return true;
    }

    /**
     * Lists the item the player holds in the main hand.
     *
     * @param expected the exact stack the clicked button offered, or {@code null}
     * @param amount how much of a stack the player picked
     * @param price the buy-now price or the start price of an auction
     * @param duration how long the listing stands, replaced by the default when not allowed
     * @param currency the currency the listing trades in
     */
    public boolean list(Player player, ItemStack expected, int amount, double price, boolean auction,
            long duration, Currency currency) {
        if (auction && premiumOnly(player, "auction-bidding"))
            return false;
        if (!isTrading(player) || !mayList(player))
            return false;
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand == null || hand.getType().isAir() || hand.getAmount() <= 0) {
            player.sendMessage(Translations.t("auction-house.empty-hand"));
            return false;
        }
        // The hand must still hold a similar stack of at least the picked amount, in case it
        // changed since the menu opened.
        if (expected != null && (!hand.isSimilar(expected) || hand.getAmount() < amount)) {
            player.sendMessage(Translations.t("auction-house.hand-changed"));
            return false;
        }
        if (amount < 1 || amount > hand.getAmount()) {
            player.sendMessage(Translations.t("auction-house.bad-amount", "%max%", String.valueOf(hand.getAmount())));
            return false;
        }
        if (isBlocked(hand) || !isAllowed(hand)) {
            player.sendMessage(Translations.t("auction-house.blocked", "%item%", Text.itemName(hand)));
            return false;
        }
        if (currency == null || !currency.getProvider().isAvailable()) {
            player.sendMessage(Translations.t("auction-house.currency-unavailable"));
            return false;
        }
        double cost = currency.round(price, true);
        double min = minPrice(currency.getIdentifier());
        double max = maxPrice(currency.getIdentifier());
        // Prices are compared with a tiny tolerance against rounding; a price of 0 or less is
        // always refused.
        if (cost < min - 0.000001D || cost > max + 0.000001D || cost <= 0) {
            player.sendMessage(Translations.t("auction-house.price-range", "%min%", PlayerShop.format(currency, min), "%max%", PlayerShop.format(currency, max)));
            return false;
        }
        if (!durations().contains(duration))
            duration = defaultDuration();
        double fee = currency.round(fee(cost), true);
        if (fee > 0.000001D) {
            if (currency.getProvider().balance(player) < fee) {
                player.sendMessage(
                        Translations.t("auction-house.cannot-afford-fee", "%fee%", PlayerShop.format(currency, fee)));
                return false;
            }
            // The fee is taken before the items leave the inventory
            currency.getProvider().take(player, fee);
        }
        ItemStack listed = hand.clone();
        listed.setAmount(amount);
        if (hand.getAmount() == amount)
            inventory.setItemInMainHand(null);
        else {
            hand.setAmount(hand.getAmount() - amount);
            inventory.setItemInMainHand(hand);
        }
        // Writes the player file right away, without the listed items
        player.saveData();
        return publish(player, listed, null, cost, auction, duration, currency, fee);
    }

    /**
     * Lists every stack of the given selection in one bundle. The manager reads the selection
     * but never changes it; the listing holds copies.
     */
    public boolean listBundle(Player player, List<ItemStack> items, double price, boolean auction, long duration,
            Currency currency) {
        if (premiumOnly(player, "auction-bundles"))
            return false;
        if (!isTrading(player) || !mayList(player))
            return false;
        if (!configuration.isBundles()) {
            player.sendMessage(Translations.t("auction-house.bundle-disabled"));
            return false;
        }
        if (items.isEmpty()) {
            player.sendMessage(Translations.t("auction-house.bundle-empty"));
            return false;
        }
        for (ItemStack item : items)
            if (isBlocked(item) || !isAllowed(item)) {
                player.sendMessage(Translations.t("auction-house.blocked", "%item%", Text.itemName(item)));
                return false;
            }
        if (currency == null || !currency.getProvider().isAvailable()) {
            player.sendMessage(Translations.t("auction-house.currency-unavailable"));
            return false;
        }
        double cost = currency.round(price, true);
        double min = minPrice(currency.getIdentifier());
        double max = maxPrice(currency.getIdentifier());
        if (cost < min - 0.000001D || cost > max + 0.000001D || cost <= 0) {
            player.sendMessage(Translations.t("auction-house.price-range", "%min%", PlayerShop.format(currency, min),
                    "%max%", PlayerShop.format(currency, max)));
            return false;
        }
        if (!durations().contains(duration))
            duration = defaultDuration();
        double fee = currency.round(fee(cost), true);
        if (fee > 0.000001D) {
            if (currency.getProvider().balance(player) < fee) {
                player.sendMessage(
                        Translations.t("auction-house.cannot-afford-fee", "%fee%", PlayerShop.format(currency, fee)));
                return false;
            }
            currency.getProvider().take(player, fee);
        }
        player.saveData();
        List<ItemStack> contents = new ArrayList<>();
        for (ItemStack item : items)
            contents.add(item.clone());
        return publish(player, bundleIcon(contents), contents, cost, auction, duration, currency, fee);
    }

    /** The menu display of a bundle with its content lines, truncated with a more line. */
    private ItemStack bundleIcon(List<ItemStack> contents) {
        ItemStack icon = XMaterial.matchXMaterial(String.valueOf(configuration.getBundleIcon()).trim())
                .map(XMaterial::parseItem).orElse(XMaterial.CHEST.parseItem());
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            int shown = Math.min(BUNDLE_LINES, contents.size());
            for (int index = 0; index < shown; index++)
                lore.add(Translations.t("auction-house.bundle-line", "%amount%",
                        String.valueOf(contents.get(index).getAmount()), "%item%",
                        Text.itemName(contents.get(index)))[0]);
            if (contents.size() > shown)
                lore.add(Translations.t("auction-house.bundle-more", "%count%",
                        String.valueOf(contents.size() - shown))[0]);
            meta.setDisplayName(Translations.t("auction-house.bundle-name", "%count%",
                    String.valueOf(contents.size()))[0]);
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Registers a listing for already subtracted items and paid fee, and announces it.
     *
     * @param bundle the listed stacks when this is a bundle, or {@code null} for a single item
     */
    private boolean publish(Player player, ItemStack listed, List<ItemStack> bundle, double price,
            boolean auction, long duration, Currency currency, double fee) {
        int amount = listed.getAmount();
        long now = System.currentTimeMillis();
        Listing listing = new Listing(UUID.randomUUID().toString(), player.getUniqueId(), auction, now);
        listing.setSellerName(player.getName());
        listing.setItem(listed);
        listing.setBundle(bundle);
        listing.setCurrency(currency.getIdentifier());
        listing.setPrice(price);
        listing.setEnds(now + duration);
        // A bundle is taxed by the rate of its first stack.
        listing.setTax(taxRate(player, bundle == null ? listed : bundle.get(0), currency.getIdentifier()));
        listings.put(listing.getId(), listing);
        noteEnd(listing.getEnds());
        invalidate();
        cooldowns.put(player.getUniqueId(), now);
        store.commit(store.saveListing(listing)).whenComplete((done, error) -> {
            if (error != null)
                plugin.getLogger().error(
                        "Could not save auction listing " + listing.getId() + " of " + listing.getSellerName()
                                + ". Give the item back by hand: " + listing.write(),
                        error);
        });
        report("auction.listed", listing, "fee", fee);
        if (webhooks != null)
            webhooks.auctionListed(player.getName(), listed, price, PlayerShop.format(currency, price), auction,
                    Translations.duration(duration));
        Object[] values = { "%amount%", String.valueOf(amount), "%item%", Text.itemName(listed), "%price%",
                PlayerShop.format(currency, price), "%duration%", Translations.duration(duration), "%player%",
                player.getName() };
        player.sendMessage(
                Translations.t(auction ? "auction-house.listed-auction" : "auction-house.listed-buy-now", values));
        if (fee > 0.000001D)
            player.sendMessage(Translations.t("auction-house.fee-paid", "%fee%", PlayerShop.format(currency, fee)));
        if (!configuration.isBroadcast())
            return true;
        String[] lines = Translations
                .t(auction ? "auction-house.broadcast-auction" : "auction-house.broadcast-buy-now", values);
        UUID seller = player.getUniqueId();
        plugin.getScheduler().forEachPlayer(online -> {
            if (!online.getUniqueId().equals(seller) && online.hasPermission("phoenixshop.auction.use"))
                online.sendMessage(lines);
        });
        return true;
    }

    /**
     * Buys a fixed price listing or, when partial buys are configured, a part of it. The given
     * amount is clamped to what still stands.
     *
     * @return whether the purchase went through
     */
    public boolean buy(Player buyer, Listing listing, int amount) {
        if (!isTrading(buyer))
            return false;
        if (!isActive(listing)) {
            buyer.sendMessage(Translations.t("auction-house.gone"));
            return false;
        }
        if (isBanned(buyer.getUniqueId())) {
            buyer.sendMessage(Translations.t("auction-house.banned"));
            return false;
        }
        if (listing.isSeller(buyer.getUniqueId())) {
            buyer.sendMessage(Translations.t("auction-house.own-listing"));
            return false;
        }
        if (listing.isAuction()) {
            buyer.sendMessage(Translations.t("auction-house.not-buy-now"));
            return false;
        }
        Currency currency = currency(listing.getCurrency());
        if (currency == null || !currency.getProvider().isAvailable()) {
            buyer.sendMessage(Translations.t("auction-house.currency-unavailable"));
            return false;
        }
        List<AuctionStore.Write> writes = new ArrayList<>();
        List<Claim> held = new ArrayList<>();
        List<Claim> items = new ArrayList<>();
        boolean server = listing.isServer();
        int bought;
        double cost;
        ItemStack gone;
        ItemStack keptItem;
        double keptPrice;
        boolean whole;
        double total;
        Claim money;
        boolean restockSale;
        // synchronized because two buyers may buy the same listing at the same moment, the one
        // that takes the lock last sees it sold
        synchronized(listing) {
            // Re-checked under the lock because the listing may have been sold, cancelled or
            // expired between the first isActive check and taking the lock; hasEnded also refuses
            // a listing whose time ran out before the tick settled it.
            if (!isActive(listing) || hasEnded(listing)) {
                buyer.sendMessage(Translations.t("auction-house.gone"));
                return false;
            }
            int stock = listing.getAmount();
            // Without partial buys the whole stack is always bought, whatever amount was asked;
            // with them the amount is clamped to 1..stock, so 0 or a negative amount buys one.
            bought = !configuration.isPartialBuys() ? stock : Math.max(1, Math.min(stock, amount));
            // A part costs its share of the remaining price, rounded up: 3 of 10 at 100 costs
            // round(30). A full buy pays the stored price exactly, so rounding never leaves a
            // remainder on the listing.
            cost = bought == stock ? listing.getPrice() : currency.round(listing.getPrice() * bought / stock, true);
            if (currency.getProvider().balance(buyer) < cost) {
                buyer.sendMessage(Translations.t("auction-house.cannot-afford", "%price%", PlayerShop.format(currency, cost)));
                return false;
            }
            // A full buy takes the listing out first, so a second buyer of the same listing
            // cannot get it too
            if (bought == stock) {
                // remove(id, listing) only succeeds for this exact handle, so a listing replaced
                // or already taken out by another path is reported gone rather than sold twice.
                if (!listings.remove(listing.getId(), listing)) {
                    buyer.sendMessage(Translations.t("auction-house.gone"));
                    return false;
                }
                invalidate();
                ended(listing);
            }
            try {
                currency.getProvider().take(buyer, cost);
            } catch (RuntimeException ex) {
                // Nothing left this account, so the listing goes back among the running ones
                if (bought == stock) {
                    // putIfAbsent keeps any listing that took the id meanwhile; the failed payment
                    // is rethrown after the listing is back.
                    listings.putIfAbsent(listing.getId(), listing);
                    noteEnd(listing.getEnds());
                    invalidate();
                }
                throw ex;
            }
            gone = listing.getItem().clone();
            gone.setAmount(bought);
            // The original stack and price are kept so a failed save of a partial buy can put the
            // listing back as it was.
            keptItem = listing.getItem();
            keptPrice = listing.getPrice();
            whole = bought == stock;
            if (bought == stock) {
                writes.add(store.deleteListing(listing.getId()));
            } else {
                ItemStack rest = listing.getItem().clone();
                rest.setAmount(stock - bought);
                listing.setItem(rest);
                // The remaining price drops by what was paid, so 100 for 10 after buying 3 for 30
                // leaves 70 for 7; clamped at 0 against rounding overshoot.
                listing.setPrice(Math.max(0, listing.getPrice() - cost));
                invalidate();
                writes.add(store.saveListing(listing));
            }
            // Server listings have no seller to pay out for
            total = server ? 0 : currency.round(cost - tax(listing, cost), false);
            money = server ? null : moneyClaim(listing.getSeller(), listing.getCurrency(), total, ClaimReason.SOLD);
            holdItems(buyer.getUniqueId(), listing, gone, ClaimReason.BOUGHT, writes, held, items);
            hold(money, writes, held);
            writes.add(store.addSale(sale(listing, buyer.getUniqueId(), buyer.getName(), gone, cost)));
            // Only a whole buy of a server listing counts towards the restock; unsold() below
            // undoes that count when the save fails.
            restockSale = server && whole && serverRestock.sold(listing, writes);
        }
        String name = Text.itemName(gone);
        Object[] sold = { "%amount%", String.valueOf(bought), "%item%", name, "%price%",
                PlayerShop.format(currency, cost), "%earned%", PlayerShop.format(currency, total), "%buyer%",
                buyer.getName() };
        // Claims and payouts only reach players after the writes are saved; on failure the listing
        // is restored and the buyer's money given back.
        commit("the purchase of " + bought + "x " + Text.strip(name) + " by " + buyer.getName() + " from listing "
                + listing.getId(), writes, held, () -> {
                    items.forEach(this::handOver);
                    handOver(money);
                    if (!server)
                        notify(listing.getSeller(), "auction-house.sold", sold);
                    if (!listing.isBundle())
                        remember(gone, listing.getCurrency(), cost);
                    if (webhooks != null)
                        webhooks.auctionSold(server ? Text.strip(listing.getSellerName()) : listing.getSellerName(),
                                buyer.getName(), gone, cost, PlayerShop.format(currency, cost), false);
                }, () -> {
                    // The rollback runs under the listing lock so it does not interleave with a
                    // new buy of the same listing.
                    synchronized(listing) {
                        if (restockSale)
                            serverRestock.unsold(listing);
                        if (whole)
                            restore(listing);
                        else {
                            listing.setItem(keptItem);
                            listing.setPrice(keptPrice);
                            invalidate();
                        }
                    }
                    giveBack(buyer.getUniqueId(), currency, cost, "the purchase from listing " + listing.getId());
                });
        buyer.sendMessage(Translations.t("auction-house.bought", "%amount%", String.valueOf(bought), "%item%", name,
                "%price%", PlayerShop.format(currency, cost), "%seller%", listing.getSellerName()));
        report("auction.bought", listing, "buyer", buyer.getUniqueId().toString(), "buyer_name", buyer.getName(),
                "bought", bought, "cost", cost, "earned", total);
        return true;
    }

    /**
     * Places a bid on an auction listing. The bid is deducted right away and refunded when the
     * bidder is outbid.
     *
     * @return whether the bid went through
     */
    public boolean bid(Player bidder, Listing listing, double amount) {
        if (!isTrading(bidder))
            return false;
        if (!isActive(listing)) {
            bidder.sendMessage(Translations.t("auction-house.gone"));
            return false;
        }
        if (isBanned(bidder.getUniqueId())) {
            bidder.sendMessage(Translations.t("auction-house.banned"));
            return false;
        }
        if (!listing.isAuction()) {
            bidder.sendMessage(Translations.t("auction-house.not-auction"));
            return false;
        }
        if (listing.isSeller(bidder.getUniqueId())) {
            bidder.sendMessage(Translations.t("auction-house.own-listing"));
            return false;
        }
        if (bidder.getUniqueId().equals(listing.getBidder())) {
            bidder.sendMessage(Translations.t("auction-house.bid-already-highest"));
            return false;
        }
        Currency currency = currency(listing.getCurrency());
        if (currency == null || !currency.getProvider().isAvailable()) {
            bidder.sendMessage(Translations.t("auction-house.currency-unavailable"));
            return false;
        }
        double bid = currency.round(amount, true);
        String name = Text.itemName(listing.getItem());
        List<AuctionStore.Write> writes = new ArrayList<>();
        List<Claim> held = new ArrayList<>();
        UUID outbid;
        double refunded;
        String outbidName;
        int previousBids;
        long previousEnds;
        Claim refund;
        // synchronized because two bidders may bid on the same listing at the same moment
        synchronized(listing) {
            if (!isActive(listing) || hasEnded(listing)) {
                bidder.sendMessage(Translations.t("auction-house.gone"));
                return false;
            }
            if (bidder.getUniqueId().equals(listing.getBidder())) {
                bidder.sendMessage(Translations.t("auction-house.bid-already-highest"));
                return false;
            }
            // nextBid is read under the lock so the minimum reflects the latest accepted bid.
            double minimum = nextBid(listing);
            if (bid < minimum - 0.000001D) {
                bidder.sendMessage(Translations.t("auction-house.bid-too-low", "%min%",
                        PlayerShop.format(currency, minimum)));
                return false;
            }
            if (bid > maxPrice(listing.getCurrency()) + 0.000001D) {
                bidder.sendMessage(Translations.t("auction-house.bid-too-high", "%max%",
                        PlayerShop.format(currency, maxPrice(listing.getCurrency()))));
                return false;
            }
            if (currency.getProvider().balance(bidder) < bid) {
                bidder.sendMessage(
                        Translations.t("auction-house.cannot-afford", "%price%", PlayerShop.format(currency, bid)));
                return false;
            }
            // The new bid is taken before the previous bidder's refund is prepared; the refund
            // only becomes collectable once the writes are saved.
            currency.getProvider().take(bidder, bid);
            outbid = listing.getBidder();
            refunded = listing.getBid();
            outbidName = listing.getBidderName();
            previousBids = listing.getBids();
            previousEnds = listing.getEnds();
            // The first bid has no previous bidder, so no refund claim is made; moneyClaim also
            // yields null for an amount of 0.
            refund = outbid == null ? null : moneyClaim(outbid, listing.getCurrency(), refunded, ClaimReason.REFUND);
            hold(refund, writes, held);
            listing.setBid(bid);
            listing.setBidder(bidder.getUniqueId());
            listing.setBidderName(bidder.getName());
            listing.setBids(listing.getBids() + 1);
            long now = System.currentTimeMillis();
            // Anti-sniping: a bid within the window resets the end to now plus the extension,
            // which can also shorten the remaining time when the extension is below the window.
            // Window 30 s, extend 60 s, 10 s left: the listing now ends in 60 s.
            long window = Math.max(0, configuration.getSnipeWindow()) * SECOND;
            if (window > 0 && listing.getEnds() - now < window) {
                listing.setEnds(now + Math.max(0, configuration.getSnipeExtend()) * SECOND);
                noteEnd(listing.getEnds());
                // The reminder mark is dropped so the final warnings can fire again for the new
                // end.
                reminded.remove(listing.getId());
                bidder.sendMessage(Translations.t("auction-house.bid-extended", "%duration%",
                        Translations.duration(listing.getEnds() - now)));
            }
            invalidate();
            writes.add(store.saveListing(listing));
            report("auction.bid", listing);
        }
        String bidText = PlayerShop.format(currency, bid);
        String count = String.valueOf(listing.getAmount());
        commit("a bid of " + bid + " by " + bidder.getName() + " on listing " + listing.getId(), writes, held, () -> {
            handOver(refund);
            if (outbid != null)
                notify(outbid, "auction-house.outbid", "%amount%", count, "%item%", name, "%bid%", bidText, "%player%",
                        bidder.getName(), "%refund%", PlayerShop.format(currency, refunded));
            notify(listing.getSeller(), "auction-house.new-bid", "%amount%", count, "%item%", name, "%bid%", bidText,
                    "%player%", bidder.getName());
            notifyWatchers(listing.getId(), Arrays.asList(bidder.getUniqueId(), outbid, listing.getSeller()),
                    "auction-house.watch-bid", "%amount%", count, "%item%", name, "%bid%", bidText, "%player%",
                    bidder.getName());
            if (webhooks != null)
                webhooks.auctionBid(bidder.getName(), listing.getSellerName(), listing.getItem(), bid, bidText,
                        previousBids + 1);
        }, () -> {
            synchronized(listing) {
                // The bid is only undone while this bidder still leads with exactly the count it
                // set; a later bid accepted meanwhile is left in place and only the money is given
                // back.
                if (bidder.getUniqueId().equals(listing.getBidder()) && listing.getBids() == previousBids + 1) {
                    listing.setBid(refunded);
                    listing.setBidder(outbid);
                    listing.setBidderName(outbidName);
                    listing.setBids(previousBids);
                    listing.setEnds(previousEnds);
                    invalidate();
                }
            }
            giveBack(bidder.getUniqueId(), currency, bid, "a bid on listing " + listing.getId());
        });
        bidder.sendMessage(Translations.t("auction-house.bid-placed", "%amount%", count, "%item%", name, "%bid%", bidText));
        return true;
    }

    /** Checks whether a listing carries no bid or the configuration allows canceling one with bids. */
    public boolean mayCancel(Listing listing) {
        return !listing.hasBids() || configuration.isCancelWithBids();
    }

    /**
     * Cancels a listing of its own seller. A leading bid is refunded.
     *
     * @return whether the cancellation went through
     */
    public boolean cancel(Player seller, Listing listing) {
        if (!isOpen(seller))
            return false;
        if (!isActive(listing)) {
            seller.sendMessage(Translations.t("auction-house.gone"));
            return false;
        }
        if (!listing.isSeller(seller.getUniqueId())) {
            seller.sendMessage(Translations.t("auction-house.not-yours"));
            return false;
        }
        List<AuctionStore.Write> writes = new ArrayList<>();
        List<Claim> held = new ArrayList<>();
        List<Claim> items = new ArrayList<>();
        Runnable refunded;
        synchronized(listing) {
            if (!mayCancel(listing)) {
                seller.sendMessage(Translations.t("auction-house.cancel-has-bids"));
                return false;
            }
            // close removes the exact handle, so a listing sold or ended after the first isActive
            // check is answered as gone.
            if (!close(listing)) {
                seller.sendMessage(Translations.t("auction-house.gone"));
                return false;
            }
            writes.add(store.deleteListing(listing.getId()));
            holdItems(listing.getSeller(), listing, null, ClaimReason.CANCELLED, writes, held, items);
            // The refund claim is prepared in the same write set as the delete, so both are saved
            // or neither.
            refunded = refund(listing, writes, held);
            report("auction.cancelled", listing);
        }
        commit("cancelling listing " + listing.getId() + " of " + listing.getSellerName(), writes, held, () -> {
            items.forEach(this::handOver);
            refunded.run();
        }, () -> restore(listing));
        seller.sendMessage(Translations.t("auction-house.cancelled", "%amount%", String.valueOf(listing.getAmount()),
                "%item%", Text.itemName(listing.getItem())));
        return true;
    }

    /**
     * Takes a listing down as staff, whoever owns it. A leading bid is refunded.
     *
     * @return whether the removal went through
     */
    public boolean remove(Player admin, Listing listing) {
        if (!isOpen(admin))
            return false;
        if (!takeDown(listing, admin.getUniqueId(), admin.getName())) {
            admin.sendMessage(Translations.t("auction-house.gone"));
            return false;
        }
        admin.sendMessage(Translations.t(listing.isServer() ? "auction-house.removed-server" : "auction-house.removed",
                "%amount%", String.valueOf(listing.getAmount()), "%item%", Text.itemName(listing.getItem()), "%player%",
                listing.getSellerName()));
        return true;
    }

    /**
     * Takes every listing of one player down as staff. Counts the listings it took down, or
     * {@code -1} when the house is stopped.
     */
    public int removeAll(Player admin, UUID seller) {
        if (!isOpen(admin))
            return -1;
        int removed = 0;
        for (Listing listing : listingsOf(seller))
            if (takeDown(listing, admin.getUniqueId(), admin.getName()))
                removed++;
        return removed;
    }

    /**
     * Takes a listing out of the market as staff: the items go back to the seller's collection
     * bin and a leading bid is refunded. Returns {@code false} when the listing ended or was
     * sold in between; the caller notifies its players itself.
     */
    private boolean takeDown(Listing listing, UUID staff, String staffName) {
        if (!isActive(listing))
            return false;
        List<AuctionStore.Write> writes = new ArrayList<>();
        List<Claim> held = new ArrayList<>();
        Runnable refunded;
        synchronized(listing) {
            // Checked under the lock, the first isActive test can be stale by the time the lock is
            // held.
            if (!close(listing))
                return false;
            writes.add(store.deleteListing(listing.getId()));
            // A server listing has no seller to get a claim
            if (!listing.isServer())
                holdItems(listing.getSeller(), listing, null, ClaimReason.REMOVED, writes, held, null);
            refunded = refund(listing, writes, held);
            report("auction.removed", listing, "staff", staff.toString(), "staff_name", staffName);
        }
        String name = Text.itemName(listing.getItem());
        String count = String.valueOf(listing.getAmount());
        commit("removing listing " + listing.getId() + " of " + listing.getSellerName(), writes, held, () -> {
            refunded.run();
            if (!listing.isServer())
                notify(listing.getSeller(), "auction-house.removed-notice", "%amount%", count, "%item%",
                        name);
            if (webhooks != null)
                webhooks.auctionRemoved(staffName, Text.strip(listing.getSellerName()), listing.getItem());
        }, () -> restore(listing));
        return true;
    }

    /** Takes a listing out of the live market; {@code false} when it already left. */
    private boolean close(Listing listing) {
        // Removes only when the map still maps the id to this handle, making close idempotent
        // across buy, cancel, takedown, expiry and restock.
        if (!listings.remove(listing.getId(), listing))
            return false;
        invalidate();
        ended(listing);
        return true;
    }

    /**
     * Drops the final-warning mark and the watches of a listing that left the market and tells
     * its watchers, the seller excepted.
     */
    private void ended(Listing listing) {
        reminded.remove(listing.getId());
        List<UUID> watching = new ArrayList<>();
        // Watches are dropped in memory for every watcher; the database rows are only deleted when
        // at least one watcher was found.
        for (Map.Entry<UUID, Set<String>> entry : watches.entrySet())
            if (entry.getValue().remove(listing.getId()))
                watching.add(entry.getKey());
        if (watching.isEmpty())
            return;
        store.commitQuietly("the watches of listing " + listing.getId(), store.deleteWatches(listing.getId()));
        String name = Text.itemName(listing.getItem());
        String count = String.valueOf(listing.getAmount());
        for (UUID watcher : watching)
            if (!listing.isSeller(watcher))
                notify(watcher, "auction-house.watch-ended", "%amount%", count, "%item%", name);
    }

    /** The live listings a player follows. */
    public List<Listing> watchedBy(UUID player) {
        Set<String> ids = watches.get(player);
        List<Listing> found = new ArrayList<>();
        if (ids == null)
            return found;
        for (String id : ids) {
            Listing listing = listings.get(id);
            if (listing != null)
                found.add(listing);
        }
        return found;
    }

    /** Whether a player follows a listing. */
    public boolean isWatching(UUID player, Listing listing) {
        Set<String> ids = watches.get(player);
        return ids != null && ids.contains(listing.getId());
    }

    /** Follows a listing or drops the watch, capped by the watchlist limit. */
    public void toggleWatch(Player player, Listing listing) {
        if (!isOpen(player))
            return;
        UUID id = player.getUniqueId();
        String name = Text.itemName(listing.getItem());
        Set<String> ids = watches.computeIfAbsent(id, owner -> ConcurrentHashMap.newKeySet());
        if (ids.remove(listing.getId())) {
            store.commitQuietly("a watch of " + player.getName(), store.removeWatch(id, listing.getId()));
            player.sendMessage(Translations.t("auction-house.watch-removed", "%item%", name));
            return;
        }
        if (premiumOnly(player, "auction-watchlist"))
            return;
        if (!isActive(listing)) {
            player.sendMessage(Translations.t("auction-house.gone"));
            return;
        }
        int limit = configuration.getWatchlistLimit();
        if (limit > 0 && watchedBy(id).size() >= limit) {
            player.sendMessage(Translations.t("auction-house.watch-full", "%limit%", String.valueOf(limit)));
            return;
        }
        ids.add(listing.getId());
        store.commitQuietly("a watch of " + player.getName(), store.addWatch(id, listing.getId()));
        player.sendMessage(Translations.t("auction-house.watch-added", "%item%", name));
    }

    /** Messages every follower of a listing except the skipped players. */
    private void notifyWatchers(String listingId, Collection<UUID> skip, String key, Object... values) {
        for (Map.Entry<UUID, Set<String>> entry : watches.entrySet())
            if (entry.getValue().contains(listingId) && !skip.contains(entry.getKey()))
                notify(entry.getKey(), key, values);
    }

    /** The configured final-warning tiers in milliseconds, largest first. */
    private List<Long> reminders() {
        List<Long> found = new ArrayList<>();
        for (String text : nonNull(configuration.getEndingReminders())) {
            long millis = parseDuration(text);
            if (millis > 0 && !found.contains(millis))
                found.add(millis);
        }
        // Largest first, so the first element is the widest tier and the tier loop in remind ends
        // on the smallest one reached.
        found.sort(Collections.reverseOrder());
        return found;
    }

    /** Sends final warnings to bidders and followers of running listings entering a tier. */
    private void remind(long now) {
        List<Long> thresholds = reminders();
        if (thresholds.isEmpty())
            return;
        // Listings with more time left than the widest tier, or already ended, get no warning.
        long widest = thresholds.get(0);
        for (Listing listing : listings.values()) {
            long left = listing.getEnds() - now;
            if (left <= 0 || left > widest)
                continue;
            // The smallest tier already reached, so a listing gets at most one warning per tier
            long due = -1;
            for (long threshold : thresholds)
                if (left <= threshold)
                    due = threshold;
            Long last = reminded.get(listing.getId());
            // A warning goes out only when a smaller tier than the last one sent is reached. Tiers
            // 1h, 10m with 5m left: due is 10m; a later tick at 4m sees last 10m <= 10m and skips.
            if (due < 0 || (last != null && last <= due))
                continue;
            reminded.put(listing.getId(), due);
            Object[] values = { "%amount%", String.valueOf(listing.getAmount()), "%item%",
                    Text.itemName(listing.getItem()), "%time%", Translations.duration(left) };
            UUID bidder = listing.getBidder();
            if (bidder != null)
                notifyOnline(bidder, "auction-house.ending-soon", values);
            for (Map.Entry<UUID, Set<String>> entry : watches.entrySet()) {
                UUID watcher = entry.getKey();
                if (entry.getValue().contains(listing.getId()) && !watcher.equals(bidder)
                        && !watcher.equals(listing.getSeller()))
                    notifyOnline(watcher, "auction-house.ending-soon", values);
            }
        }
    }

    /**
     * Lists an expired item claim again at its old price and kind for the default duration,
     * consuming the claim.
     */
    public boolean relist(Player player, Claim claim) {
        if (premiumOnly(player, "auction-relist") || !isTrading(player))
            return false;
        if (!claim.canRelist() || !isHeld(claim) || !claim.getOwner().equals(player.getUniqueId())) {
            player.sendMessage(Translations.t("auction-house.collect-gone"));
            return false;
        }
        if (!mayList(player))
            return false;
        Currency currency = currency(claim.getRelistCurrency());
        if (currency == null || !currency.getProvider().isAvailable()) {
            player.sendMessage(Translations.t("auction-house.currency-unavailable"));
            return false;
        }
        double price = claim.getRelistPrice();
        double fee = currency.round(fee(price), true);
        if (fee > 0.000001D && currency.getProvider().balance(player) < fee) {
            player.sendMessage(Translations.t("auction-house.cannot-afford-fee", "%fee%", PlayerShop.format(currency, fee)));
            return false;
        }
        // forget is the point of no return: once it succeeds this call owns the claim, so a
        // concurrent collect or relist of the same claim fails here.
        if (!forget(claim)) {
            player.sendMessage(Translations.t("auction-house.collect-gone"));
            return false;
        }
        // The fee is taken only after the claim was won, so a lost race charges nothing.
        if (fee > 0.000001D)
            currency.getProvider().take(player, fee);
        long now = System.currentTimeMillis();
        long duration = defaultDuration();
        ItemStack item = claim.getItem().clone();
        Listing listing = new Listing(UUID.randomUUID().toString(), player.getUniqueId(), claim.isRelistAuction(), now);
        listing.setSellerName(player.getName());
        listing.setItem(item);
        listing.setCurrency(currency.getIdentifier());
        listing.setPrice(price);
        listing.setEnds(now + duration);
        listing.setTax(taxRate(player, item, currency.getIdentifier()));
        listings.put(listing.getId(), listing);
        noteEnd(listing.getEnds());
        invalidate();
        cooldowns.put(player.getUniqueId(), now);
        // The claim removal and the new listing are saved together; on failure the listing is
        // pulled, the claim returns to the bin and the fee is given back.
        store.commit(store.removeClaim(claim.getId()), store.saveListing(listing)).whenComplete((done, error) -> {
            if (error == null)
                return;
            plugin.getLogger().error(
                    "Could not list collection entry " + claim.getId() + " of " + player.getName() + " again", error);
            onServer(() -> {
                if (listings.remove(listing.getId(), listing))
                    invalidate();
                // remember puts the claim back into the runtime bin only; its row was never
                // deleted because the combined write failed.
                remember(claim);
                if (fee > 0.000001D)
                    giveBack(player.getUniqueId(), currency, fee, "the fee of listing " + listing.getId());
            });
        });
        report("auction.listed", listing, "fee", fee, "relisted", true);
        if (webhooks != null)
            webhooks.auctionListed(player.getName(), item, price, PlayerShop.format(currency, price),
                    listing.isAuction(), Translations.duration(duration));
        player.sendMessage(Translations.t("auction-house.relisted", "%amount%", String.valueOf(item.getAmount()),
                "%item%", Text.itemName(item), "%price%", PlayerShop.format(currency, price), "%duration%",
                Translations.duration(duration)));
        return true;
    }

    /**
     * Prepares paying a leading bid back to its bidder: appends the money claim to the write
     * set and returns what to do once it is saved.
     */
    private Runnable refund(Listing listing, List<AuctionStore.Write> writes, List<Claim> held) {
        if (!listing.hasBids())
            return NOTHING;
        Claim refund = moneyClaim(listing.getBidder(), listing.getCurrency(), listing.getBid(), ClaimReason.REFUND);
        UUID bidder = listing.getBidder();
        String count = String.valueOf(listing.getAmount());
        String name = Text.itemName(listing.getItem());
        // Texts are captured now, while the listing still holds them, for the message sent after
        // saving.
        String amount = format(listing.getCurrency(), listing.getBid());
        hold(refund, writes, held);
        return () -> {
            handOver(refund);
            notify(bidder, "auction-house.bid-refunded", "%amount%", count, "%item%", name, "%refund%", amount);
        };
    }

    /** Whether a listing's time is up. */
    private boolean hasEnded(Listing listing) {
        return listing.getEnds() <= System.currentTimeMillis();
    }

    /**
     * Sends the due final warnings, runs a due server restock and settles every listing whose
     * time is up.
     */
    public void tick() {
        if (closed)
            return;
        long now = System.currentTimeMillis();
        List<Listing> due = new ArrayList<>();
        remind(now);
        if (serverRestock.isDue(now))
            restock(now);
        // earliestEnd lets idle ticks return without scanning; it is recomputed from the listings
        // on each scan and only lowered elsewhere through noteEnd.
        synchronized(endsLock) {
            if (now < earliestEnd)
                return;
            long earliest = Long.MAX_VALUE;
            for (Listing listing : listings.values()) {
                long ends = listing.getEnds();
                if (ends <= now)
                    due.add(listing);
                else if (ends < earliest)
                    earliest = ends;
            }
            // Becomes Long.MAX_VALUE when no listing is left running, so ticks stay idle until
            // noteEnd lowers it.
            earliestEnd = earliest;
        }
        // Settled outside endsLock; each end takes the listing lock and may commit, which must not
        // hold up noteEnd callers.
        for (Listing listing : due)
            end(listing, now);
    }

    /** Runs a server restock now. Returns the listings posted, or {@code -1} when skipped. */
    public int restock() {
        return restock(System.currentTimeMillis());
    }

    /**
     * Posts the configured copies of every enabled restock entry as server listings, replacing
     * the unsold ones when configured. Returns the listings posted, or {@code -1} when skipped.
     */
    private int restock(long now) {
        if (closed || plugin.isLite())
            return -1;
        // The restock counts as started before the currency check, so a skipped run still waits
        // for the next due time.
        serverRestock.started(now);
        List<Currency> available = currencies();
        // The restock always trades in the first usable house currency.
        Currency currency = available.isEmpty() ? null : available.get(0);
        if (currency == null || !currency.getProvider().isAvailable()) {
            plugin.getLogger().warn("Skipped a server restock of the auction house: its currency is not available.");
            return -1;
        }
        List<AuctionStore.Write> writes = new ArrayList<>();
        if (configuration.isRestockReplaceUnsold()) {
            // Takes every running server listing out, under the listing lock so none is bought
            // while it closes
            for (Listing listing : listings.values()) {
                if (!listing.isServer())
                    continue;
                synchronized(listing) {
                    if (close(listing)) {
                        writes.add(store.deleteListing(listing.getId()));
                        report("auction.expired", listing, "replaced", true);
                    }
                }
            }
        }
        List<Listing> fresh = new ArrayList<>();
        long ends = now + serverRestock.duration();
        String sellerName = serverRestock.sellerName();
        for (Map.Entry<String, AuctionRestockItem> entry : serverRestock.items().entrySet()) {
            AuctionRestockItem item = entry.getValue();
            if (item == null || !item.isEnabled())
                continue;
            ItemStack stack = serverRestock.resolve(item);
            double price = serverRestock.advance(entry.getKey(), item, currency, now);
            int stocked = 0;
            if (stack == null) {
                plugin.getLogger().warn("Skipped server restock entry " + entry.getKey() + ": " + item.getItem()
                        + " is not a known item.");
            } else if (price <= 0.000001D) {
                plugin.getLogger().warn("Skipped server restock entry " + entry.getKey() + ": its price is 0.");
            } else {
                // The amount per listing is clamped to 1 up to the item's max stack size.
                stack.setAmount(Math.max(1, Math.min(item.getAmount(), stack.getMaxStackSize())));
                // Copies per entry are clamped to 1..100.
                int copies = Math.max(1, Math.min(100, item.getStock()));
                for (int index = 0; index < copies; index++) {
                    Listing listing = new Listing(UUID.randomUUID().toString(), Listing.SERVER, false, now);
                    listing.setSellerName(sellerName);
                    listing.setItem(stack.clone());
                    listing.setCurrency(currency.getIdentifier());
                    listing.setPrice(price);
                    listing.setEnds(ends);
                    listing.setTax(0);
                    listing.setRestockEntry(entry.getKey());
                    fresh.add(listing);
                    writes.add(store.saveListing(listing));
                }
                stocked = copies;
            }
            // Saved even when nothing was stocked
            writes.add(store.saveRestock(entry.getKey(), serverRestock.stocked(entry.getKey(), stocked)));
        }
        if (writes.isEmpty())
            return 0;
        // The fresh listings are registered before the commit finishes; a failed save takes them
        // out again through close.
        store.commit(writes).whenComplete((done, error) -> {
            if (error == null)
                return;
            plugin.getLogger().error("Could not save a server restock of the auction house; its " + fresh.size()
                    + " new listings were taken down again.", error);
            onServer(() -> {
                for (Listing listing : fresh)
                    synchronized(listing) {
                        if (close(listing))
                            report("auction.removed", listing, "restock_failed", true);
                    }
            });
        });
        // Registered after the commit is queued; the failure handler only closes listings still
        // present, so a close before registration would miss them only if the save failed first.
        for (Listing listing : fresh) {
            listings.put(listing.getId(), listing);
            noteEnd(listing.getEnds());
            report("auction.listed", listing, "fee", 0, "restock", true);
        }
        invalidate();
        if (webhooks != null && !fresh.isEmpty())
            webhooks.auctionRestocked(fresh.size());
        return fresh.size();
    }

    /** Settles one expired listing under the lock of the listing. */
    private void end(Listing listing, long now) {
        List<AuctionStore.Write> writes = new ArrayList<>();
        List<Claim> held = new ArrayList<>();
        Runnable after;
        synchronized(listing) {
            // Also when it was sold, cancelled or removed between scan and lock
            if (listing.getEnds() > now || !close(listing))
                return;
            writes.add(store.deleteListing(listing.getId()));
            after = settle(listing, writes, held);
        }
        commit("the end of listing " + listing.getId() + " of " + listing.getSellerName(), writes, held, after,
                () -> restore(listing));
    }

    /**
     * Prepares the outcome of a listing whose time is up: the won auction paid out to the
     * seller and handed to the winner, or the items returned to the seller. Returns what to do
     * once the result is saved.
     */
    private Runnable settle(Listing listing, List<AuctionStore.Write> writes, List<Claim> held) {
        String name = Text.itemName(listing.getItem());
        String amount = String.valueOf(listing.getAmount());
        UUID seller = listing.getSeller();
        // Server stock has no owner to return items or money to
        if (listing.isServer()) {
            report("auction.expired", listing);
            return NOTHING;
        }
        if (listing.isAuction() && listing.hasBids()) {
            Currency currency = currency(listing.getCurrency());
            double price = listing.getBid();
            // Without a known currency the earnings are left unrounded.
            double earned = currency == null ? price - tax(listing, price) : currency.round(price - tax(listing, price), false);
            UUID winner = listing.getBidder();
            Claim money = moneyClaim(seller, listing.getCurrency(), earned, ClaimReason.SOLD);
            List<Claim> won = new ArrayList<>();
            String priceText = format(listing.getCurrency(), price);
            String earnedText = format(listing.getCurrency(), earned);
            String winnerName = listing.getBidderName();
            String sellerName = listing.getSellerName();
            hold(money, writes, held);
            holdItems(winner, listing, null, ClaimReason.WON, writes, held, won);
            writes.add(store.addSale(sale(listing, winner, winnerName, listing.getItem(), price)));
            report("auction.won", listing, "earned", earned);
            ItemStack wonItem = listing.getItem().clone();
            return () -> {
                handOver(money);
                won.forEach(this::handOver);
                if (webhooks != null)
                    webhooks.auctionSold(sellerName, winnerName, wonItem, price, priceText, true);
                if (!listing.isBundle())
                    remember(wonItem, listing.getCurrency(), price);
                notify(seller, "auction-house.auction-sold", "%amount%", amount, "%item%", name, "%price%",
                        priceText, "%earned%", earnedText, "%buyer%", winnerName);
                notify(winner, "auction-house.auction-won", "%amount%", amount, "%item%", name, "%price%",
                        priceText, "%seller%", sellerName);
            };
        }
        // A bundle's stacks return as separate claims and are not offered for relisting.
        if (listing.isBundle())
            holdItems(seller, listing, null, ClaimReason.EXPIRED, writes, held, null);
        else {
            Claim expired = itemClaim(seller, listing.getItem(), ClaimReason.EXPIRED);
            // Kept so the seller can list it again
            expired.setRelistPrice(listing.getPrice());
            expired.setRelistAuction(listing.isAuction());
            expired.setRelistCurrency(listing.getCurrency());
            hold(expired, writes, held);
        }
        report("auction.expired", listing);
        String priceText = format(listing.getCurrency(), listing.getPrice());
        return () -> {
            notify(seller, "auction-house.expired", "%amount%", amount, "%item%", name);
            if (webhooks != null)
                webhooks.auctionExpired(listing.getSellerName(), listing.getItem(), priceText);
        };
    }

    /**
     * Hands a claim to its owning player.
     *
     * @return whether the claim was taken out of the collection bin to be handed over
     */
    public boolean collect(Player player, Claim claim) {
        if (!isOpen(player))
            return false;
        if (!isHeld(claim) || !claim.getOwner().equals(player.getUniqueId())) {
            player.sendMessage(Translations.t("auction-house.collect-gone"));
            return false;
        }
        return take(player, claim, true);
    }

    /** Hands every claim that fits over to the player and keeps the rest in the bin. */
    public void collectAll(Player player) {
        if (!isOpen(player))
            return;
        List<Claim> owned = claimsOf(player.getUniqueId());
        if (owned.isEmpty()) {
            player.sendMessage(Translations.t("auction-house.collect-nothing"));
            return;
        }
        // Simulated on a copy; the real inventory is untouched until the items are handed over
        ItemStack[] room = copyOf(player.getInventory().getStorageContents());
        List<Claim> taken = new ArrayList<>();
        List<AuctionStore.Write> writes = new ArrayList<>();
        boolean skipped = false;
        for (Claim claim : owned) {
            // a money claim in a currency that went unavailable keeps waiting
            if (claim.isMoney()) {
                Currency currency = currency(claim.getCurrency());
                // Money claims need no room; they are skipped, not flagged as full, while their
                // currency is unavailable.
                if (currency == null || !currency.getProvider().isAvailable())
                    continue;
            } else if (!place(room, claim.getItem())) {
                skipped = true;
                continue;
            }
            // A claim collected concurrently fails forget and is neither taken nor written.
            if (forget(claim)) {
                taken.add(claim);
                writes.add(store.removeClaim(claim.getId()));
            }
        }
        if (taken.isEmpty()) {
            player.sendMessage(Translations.t(skipped ? "auction-house.collect-full" : "auction-house.collect-nothing"));
            return;
        }
        boolean full = skipped;
        store.commit(writes).whenComplete((done, error) -> {
            if (error != null) {
                // nothing was removed, so the bin keeps everything
                taken.forEach(this::remember);
                plugin.getLogger().error(
                        "Could not take " + taken.size() + " entries out of the collection bin of " + player.getName(),
                        error);
                return;
            }
            afterWithdraw(player, taken, () -> {
                int collected = 0;
                for (Claim claim : taken)
                    if (give(player, claim, false))
                        collected++;
                player.sendMessage(Translations.t("auction-house.collected-all", "%count%", String.valueOf(collected)));
                // Also reports full when a handed item no longer fit after the simulation, its
                // rest then being back in the bin.
                if (full || collected < taken.size())
                    player.sendMessage(Translations.t("auction-house.collect-full"));
            });
        });
    }

    /**
     * Takes one claim out of the bin and hands it to the player, item claims only when they fit
     * into the inventory.
     *
     * @param announce whether the success and failure messages of a single collection are sent
     * @return whether the claim was taken out of the bin
     */
    private boolean take(Player player, Claim claim, boolean announce) {
        // a currency outage is answered without touching the bin, the claim keeps waiting
        if (claim.isMoney()) {
            Currency currency = currency(claim.getCurrency());
            if (currency == null || !currency.getProvider().isAvailable()) {
                if (announce)
                    player.sendMessage(Translations.t("auction-house.currency-unavailable"));
                return false;
            }
        } else if (!fits(player.getInventory(), claim.getItem())) {
            player.sendMessage(Translations.t(announce ? "auction-house.collect-full"
                    : "auction-house.sent-to-collection", "%command%",
                    plugin.getCommands().label("auction-house")));
            return false;
        }
        // Only the caller that wins forget hands the claim out, so a double click cannot collect
        // twice.
        if (!forget(claim)) {
            if (announce)
                player.sendMessage(Translations.t("auction-house.collect-gone"));
            return false;
        }
        List<Claim> taken = Collections.singletonList(claim);
        // The bin row is deleted before anything is given, so a crash in between can lose the
        // claim but never hand it out twice.
        store.commit(store.removeClaim(claim.getId())).whenComplete((done, error) -> {
            if (error != null) {
                remember(claim);
                plugin.getLogger().error(
                        "Could not take " + claim.getId() + " out of the collection bin of " + player.getName(), error);
                return;
            }
            afterWithdraw(player, taken, () -> give(player, claim, announce));
        });
        return true;
    }

    /**
     * Moves to the server thread to hand the withdrawn claims over, putting them back into the
     * bin when the house stopped, the player went offline or the task could not run.
     */
    private void afterWithdraw(Player player, List<Claim> taken, Runnable give) {
        if (closed) {
            taken.forEach(this::putBack);
            return;
        }
        try {
            plugin.getScheduler().runSync(player, () -> {
                // A player who went offline meanwhile keeps the claims in the bin
                if (!player.isOnline()) {
                    taken.forEach(this::putBack);
                    return;
                }
                give.run();
            }, () -> taken.forEach(this::putBack));
        } catch (RuntimeException ex) {
            plugin.getLogger().error("Could not hand " + player.getName()
                    + " their auction house items, they went back to the collection bin", ex);
            taken.forEach(this::putBack);
        }
    }

    /** Hands one claim to its player, putting items into the inventory and money on the balance. */
    private boolean give(Player player, Claim claim, boolean announce) {
        if (claim.isMoney()) {
            Currency currency = currency(claim.getCurrency());
            try {
                // A currency that went away since the check puts the claim back
                if (currency == null || !currency.getProvider().isAvailable())
                    throw new IllegalStateException("currency " + claim.getCurrency() + " is not available");
                currency.getProvider().give(player, claim.getAmount());
            } catch (RuntimeException ex) {
                plugin.getLogger().error("Could not pay " + player.getName() + " " + claim.getAmount() + " "
                        + claim.getCurrency() + " from the auction house, it went back to the collection bin", ex);
                putBack(claim);
                return false;
            }
            if (announce)
                player.sendMessage(Translations.t("auction-house.collected-money", "%price%",
                        PlayerShop.format(currency, claim.getAmount())));
            return true;
        }
        // addItem returns what did not fit; each rest becomes a new claim with the same owner and
        // reason.
        Collection<ItemStack> left = player.getInventory().addItem(claim.getItem().clone()).values();
        for (ItemStack rest : left)
            putBack(itemClaim(claim.getOwner(), rest, claim.getReason()));
        if (!left.isEmpty()) {
            player.sendMessage(Translations.t("auction-house.sent-to-collection", "%command%",
                    plugin.getCommands().label("auction-house")));
            return false;
        }
        if (announce)
            player.sendMessage(Translations.t("auction-house.collected-item", "%amount%",
                    String.valueOf(claim.getItem().getAmount()), "%item%", Text.itemName(claim.getItem())));
        return true;
    }

    /**
     * Hands a freshly issued claim to its player right away when online. Money of an offline
     * player is paid out when the currency reaches offline players; everything else waits in
     * the collection bin.
     */
    private void handOver(Claim claim) {
        if (claim == null || closed)
            return;
        Player online = Bukkit.getPlayer(claim.getOwner());
        if (online != null) {
            // Skipped when the claim already left the bin, for example collected meanwhile
            try {
                plugin.getScheduler().runSync(online, () -> {
                    // Rechecked on the server thread since the player, the house or the claim may
                    // have changed before the task ran.
                    if (online.isOnline() && !closed && isHeld(claim))
                        take(online, claim, false);
                }, NOTHING);
            } catch (RuntimeException ex) {
                plugin.getLogger().warn("Could not hand " + online.getName() + " collection entry " + claim.getId()
                        + " now, it stays in their collection bin: " + ex.getMessage());
            }
            return;
        }
        // Items need an inventory and so wait for a join
        if (!claim.isMoney())
            return;
        Currency currency = currency(claim.getCurrency());
        if (currency == null || !currency.getProvider().isAvailable() || !currency.getProvider().reachesOffline())
            return;
        try {
            plugin.getScheduler().runSync(() -> payOffline(claim, currency));
        } catch (RuntimeException ex) {
            plugin.getLogger().warn("Could not pay out collection entry " + claim.getId()
                    + " now, it stays in the collection bin: " + ex.getMessage());
        }
    }

    /** Credits the money of a claim to an offline player and takes it out of the bin. */
    private void payOffline(Claim claim, Currency currency) {
        // A player online by now gets the claim through the join path instead; forget also stops a
        // second payout of the same claim.
        if (closed || Bukkit.getPlayer(claim.getOwner()) != null || !forget(claim))
            return;
        store.commit(store.removeClaim(claim.getId())).whenComplete((done, error) -> {
            if (error != null) {
                // Back into the bin
                remember(claim);
                plugin.getLogger().error(
                        "Could not pay out collection entry " + claim.getId() + " of " + claim.getOwner(), error);
                return;
            }
            // The house stopped meanwhile: the claim goes back to the bin
            if (closed) {
                putBack(claim);
                return;
            }
            try {
                plugin.getScheduler().runSync(() -> {
                    try {
                        currency.getProvider().give(Bukkit.getOfflinePlayer(claim.getOwner()), claim.getAmount());
                    } catch (RuntimeException ex) {
                        plugin.getLogger().error("Could not pay " + claim.getOwner() + " " + claim.getAmount() + " "
                                + claim.getCurrency() + " from the auction house, it went back to the collection bin",
                                ex);
                        putBack(claim);
                    }
                });
            } catch (RuntimeException ex) {
                plugin.getLogger().error(
                        "Could not pay out collection entry " + claim.getId() + ", it went back to the collection bin",
                        ex);
                putBack(claim);
            }
        });
    }

    /** Whether a claim is still in its owner's collection bin. */
    private boolean isHeld(Claim claim) {
        List<Claim> owned = claims.get(claim.getOwner());
        return owned != null && owned.contains(claim);
    }

    /** Drops a claim from the runtime view, reporting whether it was still there. */
    private boolean forget(Claim claim) {
        AtomicBoolean removed = new AtomicBoolean();
        // Empty lists are removed by returning null, so claims never keeps an empty bin.
        claims.computeIfPresent(claim.getOwner(), (owner, owned) -> {
            if (owned.remove(claim))
                removed.set(true);
            return owned.isEmpty() ? null : owned;
        });
        return removed.get();
    }

    /** Puts a claim into the runtime view. */
    private void remember(Claim claim) {
        claims.compute(claim.getOwner(), (owner, owned) -> {
            List<Claim> list = owned == null ? new CopyOnWriteArrayList<>() : owned;
            list.add(claim);
            return list;
        });
    }

    /** Returns a taken claim to runtime and database, it failed to reach its player. */
    private void putBack(Claim claim) {
        // While stopping, the claim is written synchronously and not added to memory, which unload
        // already cleared.
        if (closed) {
            // The house is stopping, so the claim is written right away
            try {
                store.commitNow(Collections.singletonList(store.addClaim(claim)));
            } catch (SQLException ex) {
                plugin.getLogger().error("Could not put collection entry " + claim.getId() + " of " + claim.getOwner()
                        + " back while stopping. Give it back by hand: " + claim.write(), ex);
            }
            return;
        }
        remember(claim);
        store.commit(store.addClaim(claim)).whenComplete((done, error) -> {
            if (error != null)
                plugin.getLogger().error("Could not put collection entry " + claim.getId() + " of " + claim.getOwner()
                        + " back. Give it back by hand: " + claim.write(), error);
        });
    }

    /**
     * Appends the item claims of a listing, a bundle yields one per stack, prepared for the
     * given owner.
     *
     * @param single the one stack of a non-bundle listing, or {@code null} to use the listing's
     * @param into collects the created claims, or {@code null}
     */
    private void holdItems(UUID owner, Listing listing, ItemStack single, ClaimReason reason,
            List<AuctionStore.Write> writes, List<Claim> held, List<Claim> into) {
        List<ItemStack> items = listing.isBundle() ? listing.getBundle()
                : Collections.singletonList(single == null ? listing.getItem() : single);
        for (ItemStack item : items) {
            Claim claim = itemClaim(owner, item, reason);
            hold(claim, writes, held);
            if (into != null)
                into.add(claim);
        }
    }

    /** Appends one claim's insert, remembering it for {@link #commit}. */
    private void hold(Claim claim, List<AuctionStore.Write> writes, List<Claim> held) {
        if (claim == null)
            return;
        held.add(claim);
        writes.add(store.addClaim(claim));
    }

    /**
     * Saves the writes of a change. On success the held claims join the runtime view and
     * {@code after} runs; on failure {@code rollback} runs. Both on the server thread.
     */
    private void commit(String what, List<AuctionStore.Write> writes, List<Claim> held,
            Runnable after, Runnable rollback) {
        // held claims only join the runtime view after a successful save, so nothing can be
        // collected for a change the database does not hold.
        store.commit(writes).whenComplete((done, error) -> {
            if (error == null) {
                onServer(() -> {
                    held.forEach(this::remember);
                    after.run();
                });
                return;
            }
            plugin.getLogger().error("Could not save " + what + ". Nothing was handed out for it and it was undone.",
                    error);
            onServer(rollback);
        });
    }

    /**
     * Runs work on the server thread, or directly when the house is stopped or the server
     * thread cannot be reached.
     */
    private void onServer(Runnable task) {
        if (!closed)
            try {
                plugin.getScheduler().runSync(task);
                return;
            } catch (RuntimeException ex) {
                plugin.getLogger().warn("Could not reach the server thread, finishing an auction house change "
                        + "on the save thread: " + ex.getMessage());
            }
        // Runs on the calling thread when the house is closed or scheduling fails, so rollbacks
        // and payouts are not lost.
        task.run();
    }

    /** Puts a listing back into the house after its change could not be saved. */
    private void restore(Listing listing) {
        synchronized(listing) {
            // putIfAbsent leaves in place any listing that took this id meanwhile; only a real
            // re-insert lowers the earliest end and bumps the version.
            if (listings.putIfAbsent(listing.getId(), listing) == null) {
                noteEnd(listing.getEnds());
                invalidate();
            }
        }
    }

    /**
     * Hands a player their money back after a change could not be saved: online first, offline
     * on currencies that reach offline players, otherwise it is logged for staff to return by
     * hand.
     */
    private void giveBack(UUID owner, Currency currency, double amount, String what) {
        plugin.getLogger().warn("Giving " + amount + " " + currency.getIdentifier() + " back to " + owner + " for "
                + what + ", which could not be saved.");
        // While stopping, no online payment is tried; the amount is only logged for manual return.
        Player online = closed ? null : Bukkit.getPlayer(owner);
        if (online != null)
            try {
                plugin.getScheduler().runSync(online, () -> {
                    try {
                        currency.getProvider().give(online, amount);
                    } catch (RuntimeException ex) {
                        unpaid(owner, currency, amount, ex);
                    }
                }, () -> unpaid(owner, currency, amount, null));
            } catch (RuntimeException ex) {
                unpaid(owner, currency, amount, ex);
            }
        else if (!closed && currency.getProvider().isAvailable() && currency.getProvider().reachesOffline())
            try {
                currency.getProvider().give(Bukkit.getOfflinePlayer(owner), amount);
            } catch (RuntimeException ex) {
                unpaid(owner, currency, amount, ex);
            }
        else
            unpaid(owner, currency, amount, null);
    }

    /** The last stop of a money giving back, logged for staff to pay it out by hand. */
    private void unpaid(UUID owner, Currency currency, double amount, Throwable error) {
        plugin.getLogger().error("Could not give " + amount + " " + currency.getIdentifier() + " back to " + owner
                + ". Pay it back by hand.", error);
    }

    /**
     * Hands every notice that accumulated while the player was offline over on their next join
     * and tells them about waiting collection entries.
     */
    public void joined(Player player) {
        AtomicReference<List<String>> taken = new AtomicReference<>();
        // computeIfPresent takes and removes the list in one step, so a notice parked concurrently
        // is either taken now or kept for the next join.
        notices.computeIfPresent(player.getUniqueId(), (owner, waiting) -> {
            taken.set(waiting);
            return null;
        });
        List<String> waiting = taken.get();
        if (waiting != null && !waiting.isEmpty()) {
            store.commitQuietly("the read notices of " + player.getName(), store.clearNotices(player.getUniqueId()));
            for (String notice : waiting)
                player.sendMessage(notice.split("\n"));
        }
        int count = claimsOf(player.getUniqueId()).size();
        if (count > 0)
            player.sendMessage(Translations.t("auction-house.collection-waiting", "%count%", String.valueOf(count),
                    "%command%", plugin.getCommands().label("auction-house")));
    }

    /** Whether a stack fits into the inventory next to what it already holds, stacks merged. */
    private static boolean fits(PlayerInventory inventory, ItemStack item) {
        return place(copyOf(inventory.getStorageContents()), item);
    }

    /** A copy of an inventory's storage slots for the fitting simulation, leaving the real stacks alone. */
    private static ItemStack[] copyOf(ItemStack[] contents) {
        ItemStack[] copy = new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++)
            copy[index] = contents[index] == null ? null : contents[index].clone();
        return copy;
    }

    /** Distributes a stack over a simulated inventory, merging stacks and filling empty slots. */
    private static boolean place(ItemStack[] room, ItemStack item) {
        int max = item.getMaxStackSize();
        int free = 0;
        for (ItemStack slot : room) {
            // Empty slots count a full stack of room, partial similar stacks their free space; a
            // stack is placed only when the total room covers its amount.
            if (slot == null || slot.getType().isAir())
                free += max;
            else if (slot.isSimilar(item))
                free += Math.max(0, max - slot.getAmount());
        }
        if (free < item.getAmount())
            return false;
        int left = item.getAmount();
        // Similar stacks are topped up first, then empty slots filled, as the inventory's own
        // adding does.
        for (int index = 0; index < room.length && left > 0; index++) {
            ItemStack slot = room[index];
            if (slot == null || slot.getType().isAir() || !slot.isSimilar(item))
                continue;
            int moved = Math.min(left, Math.max(0, max - slot.getAmount()));
            slot.setAmount(slot.getAmount() + moved);
            left -= moved;
        }
        for (int index = 0; index < room.length && left > 0; index++) {
            if (room[index] != null && !room[index].getType().isAir())
                continue;
            ItemStack placed = item.clone();
            int moved = Math.min(left, max);
            placed.setAmount(moved);
            room[index] = placed;
            left -= moved;
        }
        return true;
    }

    /** A money claim, or {@code null} when there is nothing to pay out. */
    private Claim moneyClaim(UUID owner, String currency, double amount, ClaimReason reason) {
        // Amounts up to 0.000001 make no claim, so zero taxes or bids never fill the bin.
        if (amount <= 0.000001D)
            return null;
        return new Claim(UUID.randomUUID().toString(), owner, null, currency, amount, reason,
                System.currentTimeMillis());
    }

    /** An item claim holding a copy of the stack. */
    private static Claim itemClaim(UUID owner, ItemStack item, ClaimReason reason) {
        return new Claim(UUID.randomUUID().toString(), owner, item.clone(), null, 0, reason,
                System.currentTimeMillis());
    }

    /** Messages a player when they are online, otherwise parks the message for their next join. */
    private void notify(UUID owner, String key, Object... values) {
        String[] lines = Translations.t(key, values);
        Player online = closed ? null : Bukkit.getPlayer(owner);
        if (online != null) {
            // When the task cannot run, the message is parked for the next join
            try {
                plugin.getScheduler().runSync(online, () -> online.sendMessage(lines), () -> park(owner, lines));
                return;
            } catch (RuntimeException ex) {
                plugin.getLogger().warn("Could not message " + online.getName()
                        + " now, they get it when they next join: " + ex.getMessage());
            }
        }
        park(owner, lines);
    }

    /** Messages a player when they are online and otherwise does nothing. */
    private void notifyOnline(UUID owner, String key, Object... values) {
        Player online = closed ? null : Bukkit.getPlayer(owner);
        if (online == null)
            return;
        String[] lines = Translations.t(key, values);
        try {
            plugin.getScheduler().runSync(online, () -> online.sendMessage(lines), () -> { });
        } catch (RuntimeException ex) {
            plugin.getLogger().warn("Could not message " + online.getName() + ": " + ex.getMessage());
        }
    }

    /** Parks one notice for a player's next join, in memory and in the database. */
    private void park(UUID owner, String[] lines) {
        String text = String.join("\n", lines);
        // notices are lists per player; the database copy is added per notice, not rewritten.
        notices.compute(owner, (id, waiting) -> {
            List<String> list = waiting == null ? new ArrayList<>() : waiting;
            list.add(text);
            return list;
        });
        if (!closed) {
            store.commitQuietly("a notice for " + owner, store.addNotice(owner, text));
            return;
        }
        // While stopping, the notice is written right away
        try {
            store.commitNow(Collections.singletonList(store.addNotice(owner, text)));
        } catch (SQLException ex) {
            plugin.getLogger().error("Could not save a notice for " + owner + " while stopping", ex);
        }
    }

    /** Records an auction event on the dashboard when one is wired in. */
    private void report(String type, Listing listing, Object... extra) {
        if (plugin.getDashboard() == null)
            return;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("listing", listing.getId());
        data.put("seller", listing.getSeller().toString());
        // Server seller names are reported without color codes
        data.put("seller_name", listing.isServer() ? Text.strip(listing.getSellerName()) : listing.getSellerName());
        if (listing.isServer())
            data.put("server", true);
        data.put("item", plugin.getTransactionStore().itemKey(listing.getItem()));
        data.put("item_name", Text.strip(Text.itemName(listing.getItem())));
        data.put("amount", listing.getAmount());
        data.put("auction", listing.isAuction());
        data.put("currency", listing.getCurrency());
        data.put("price", listing.getPrice());
        data.put("ends", listing.getEnds());
        if (listing.hasBids()) {
            data.put("bid", listing.getBid());
            data.put("bidder", listing.getBidder().toString());
            data.put("bidder_name", listing.getBidderName());
            data.put("bids", listing.getBids());
        }
        // extra holds key-value pairs; a trailing key without a value is ignored.
        for (int index = 0; index + 1 < extra.length; index += 2)
            data.put(String.valueOf(extra[index]), extra[index + 1]);
        plugin.getDashboard().event(type, data);
    }

    /**
     * Brings imported listings and claims into the running house and saves them. Listings and
     * claims whose ids are already known are skipped. The memory changes run once everything
     * is saved.
     *
     * @param listings the imported listings
     * @param claims the imported claims
     * @return how many entries were already known and skipped
     */
    public CompletableFuture<Integer> importEntries(List<Listing> listings, List<Claim> claims) {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        if (closed) {
            done.completeExceptionally(new IllegalStateException("the auction house is stopped"));
            return done;
        }
        // Ids of the claims already held, to skip known ones
        Set<String> held = new HashSet<>();
        for (List<Claim> owned : this.claims.values())
            for (Claim claim : owned)
                held.add(claim.getId());
        List<AuctionStore.Write> writes = new ArrayList<>();
        List<Listing> fresh = new ArrayList<>();
        List<Claim> added = new ArrayList<>();
        int present = 0;
        for (Listing listing : listings)
            if (this.listings.containsKey(listing.getId()))
                present++;
            else {
                fresh.add(listing);
                writes.add(store.saveListing(listing));
            }
        for (Claim claim : claims) {
            // held also collects the imported ids, so a claim id repeated inside the import counts
            // as known too.
            if (!held.add(claim.getId())) {
                present++;
                continue;
            }
            hold(claim, writes, added);
        }
        int skipped = present;
        if (writes.isEmpty()) {
            done.complete(skipped);
            return done;
        }
        store.commit(writes).whenComplete((ignored, error) -> {
            if (error != null) {
                done.completeExceptionally(error);
                return;
            }
            onServer(() -> {
                for (Listing listing : fresh)
                    if (this.listings.putIfAbsent(listing.getId(), listing) == null)
                        noteEnd(listing.getEnds());
                added.forEach(this::remember);
                invalidate();
                done.complete(skipped);
            });
        });
        return done;
    }

    /** A listing turned into a sale record. */
    private static Sale sale(Listing listing, UUID buyer, String buyerName, ItemStack item, double price) {
        return new Sale(UUID.randomUUID().toString(), listing.getSeller(), listing.getSellerName(), buyer, buyerName,
                item.clone(), listing.getCurrency(), price, listing.isAuction(), System.currentTimeMillis());
    }
}
