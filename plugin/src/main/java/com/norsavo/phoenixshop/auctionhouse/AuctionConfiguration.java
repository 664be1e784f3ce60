/*
 * Holds the auction house settings, each bound to a config path by its annotation and given a
 * default here, with Lombok generating accessors for every field not overridden below. The lite
 * flag has no config path and is read only by the hand-written getters, which return empty
 * collections, the built-in categories or false while it is set and leave the stored values
 * untouched. The static upgradeItemLists method works on the raw YAML file rather than on an
 * instance, rewriting older blacklist and allow-list layouts into the items/patterns shape that
 * the blockedItems, blockedPatterns, allowedItems and allowedPatterns fields map to.
 */
package com.norsavo.phoenixshop.auctionhouse;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Auction house configuration.
 */
@Getter
@Setter
public class AuctionConfiguration extends Configuration {
    /**
     * Built by its own call to builtInCategories, so it is a separate map from each instance's
     * categories default, and edits to configured categories never reach lite mode.
     */
    private static final Map<String, AuctionCategory> LITE_CATEGORIES = builtInCategories();

    /**
     * Lite mode hides currencies, per-currency prices and taxes, per-item taxes, the allow-list,
     * the price guide, bundles and the server restock, and uses the built-in categories only.
     */
    private boolean lite;

    /**
     * Returns a fresh instance holding only the field defaults; no current values, including lite,
     * are copied.
     */
    @Override
    public Configuration clone() {
        return new AuctionConfiguration();
    }

    @ConfigField
    private boolean enabled = true;

    @ConfigField
    private List<String> currencies = Lists.newArrayList("money");

    @ConfigField(path = "listing-limit")
    private int listingLimit = 5;

    @ConfigField
    private List<String> durations = Lists.newArrayList("1h", "6h", "12h", "24h", "48h");

    @ConfigField(path = "default-duration")
    private String defaultDuration = "24h";

    @ConfigField(path = "min-price")
    private double minPrice = 1;

    @ConfigField(path = "max-price")
    private double maxPrice = 1_000_000_000;

    @ConfigField(path = "listing-fee.flat")
    private double feeFlat = 0;

    @ConfigField(path = "listing-fee.percent")
    private double feePercent = 0;

    @ConfigField(path = "sales-tax")
    private double salesTax = 5;

    @ConfigField(path = "partial-buys")
    private boolean partialBuys = true;

    @ConfigField(path = "bids.increase-percent")
    private double bidPercent = 5;

    @ConfigField(path = "bids.increase-minimum")
    private double bidMinimum = 1;

    /**
     * Whether a listing that has received bids may still be cancelled.
     */
    @ConfigField(path = "bids.cancel-with-bids")
    private boolean cancelWithBids = false;

    @ConfigField(path = "anti-snipe.window")
    private int snipeWindow = 60;

    @ConfigField(path = "anti-snipe.extend")
    private int snipeExtend = 60;

    @ConfigField(path = "sell-cooldown")
    private int sellCooldown = 5;

    @ConfigField(path = "broadcast-new-listings")
    private boolean broadcast = false;

    @ConfigField(path = "disabled-worlds")
    private List<String> disabledWorlds = Lists.newArrayList();

    /**
     * Built through items(), so the default is a mutable list with one single-item stack per
     * material.
     */
    @ConfigField(path = "blacklist.items")
    private List<ItemStack> blockedItems = items(Material.BEDROCK, Material.BARRIER,
            Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK, Material.JIGSAW, Material.LIGHT, Material.DEBUG_STICK);

    @ConfigField(path = "blacklist.patterns")
    private List<String> blockedPatterns = Lists.newArrayList();

    @ConfigField(path = "blacklist.name-contains")
    private List<String> blockedNames = Lists.newArrayList();

    @ConfigField(path = "blacklist.lore-contains")
    private List<String> blockedLore = Lists.newArrayList();

    @ConfigField(path = "allow-list.enabled")
    private boolean allowListEnabled = false;

    @ConfigField(path = "allow-list.items")
    private List<ItemStack> allowedItems = Lists.newArrayList();

    @ConfigField(path = "allow-list.patterns")
    private List<String> allowedPatterns = Lists.newArrayList();

    /**
     * LinkedHashMap keeps entries in the order they are added.
     */
    @ConfigField(path = "currency-prices")
    private Map<String, AuctionPriceRange> currencyPrices = new LinkedHashMap<>();

    @ConfigField(path = "currency-taxes")
    private Map<String, Double> currencyTaxes = new LinkedHashMap<>();

    @ConfigField(path = "item-taxes")
    private Map<String, Double> itemTaxes = new LinkedHashMap<>();

    @ConfigField(path = "ending-reminders")
    private List<String> endingReminders = Lists.newArrayList("5m", "1m");

    @ConfigField(path = "watchlist-limit")
    private int watchlistLimit = 45;

    /**
     * Each instance gets its own fresh copy of the built-in categories, independent of
     * LITE_CATEGORIES.
     */
    @ConfigField
    private Map<String, AuctionCategory> categories = builtInCategories();

    @ConfigField(path = "price-guide.enabled")
    private boolean priceGuide = true;

    @ConfigField(path = "price-guide.days")
    private int priceGuideDays = 30;

    @ConfigField(path = "bundles.enabled")
    private boolean bundles = true;

    @ConfigField(path = "bundles.icon")
    private String bundleIcon = "BUNDLE";

    @ConfigField(path = "server-restock.enabled")
    private boolean restockEnabled = false;

    @ConfigField(path = "server-restock.interval")
    private String restockInterval = "12h";

    @ConfigField(path = "server-restock.seller-name")
    private String restockSellerName = "&6Server";

    @ConfigField(path = "server-restock.duration")
    private String restockDuration = "24h";

    @ConfigField(path = "server-restock.replace-unsold")
    private boolean restockReplaceUnsold = true;

    @ConfigField(path = "server-restock.price-change.up")
    private double restockPriceUp = 5;

    @ConfigField(path = "server-restock.price-change.down")
    private double restockPriceDown = 5;

    @ConfigField(path = "server-restock.price-change.random")
    private double restockPriceRandom = 0;

    /**
     * Defaults to five entries from builtInRestockItems, in insertion order.
     */
    @ConfigField(path = "server-restock.items")
    private Map<String, AuctionRestockItem> restockItems = builtInRestockItems();

    private static Map<String, AuctionRestockItem> builtInRestockItems() {
        // Insertion order is kept, so the entries stay in the order they are put below.
        Map<String, AuctionRestockItem> found = new LinkedHashMap<>();
        found.put("diamond", AuctionRestockItem.of("DIAMOND", 4, 400.0, 200.0, 800.0, 2));
        found.put("iron-ingot", AuctionRestockItem.of("IRON_INGOT", 16, 160.0, 80.0, 320.0, 2));
        found.put("oak-log", AuctionRestockItem.of("OAK_LOG", 64, 128.0, 64.0, 256.0, 2));
        found.put("stone-bricks", AuctionRestockItem.of("STONE_BRICKS", 64, 96.0, 48.0, 192.0, 2));
        found.put("cooked-beef", AuctionRestockItem.of("COOKED_BEEF", 32, 96.0, 48.0, 192.0, 2));
        return found;
    }

    /**
     * Builds an item list from the given materials.
     *
     * @param materials the materials to include
     * @return a mutable list of item stacks
     */
    private static List<ItemStack> items(Material... materials) {
        List<ItemStack> items = new ArrayList<>();

        // Materials are added in argument order, each as a new ItemStack, which Bukkit creates
        // with an amount of one.
        for (Material material : materials) {
            ItemStack item = new ItemStack(material);

            if (item != null) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Rewrites legacy {@code blacklist}/{@code allow-list} blocks, whose {@code items} hold text
     * entries or which carry {@code exact-items}, into the {@code items}/{@code patterns} shape
     * and saves the file when anything changed.
     *
     * @return whether the file was rewritten
     */
    public static boolean upgradeItemLists(File file) throws IOException {
        // A missing path or a directory yields false and nothing is created or written.
        if (!file.isFile()) return false;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        // Both calls run on their own lines rather than inside a short-circuit expression, so the
        // allow-list is still upgraded when the blacklist already changed.
        boolean blocked = upgradeItemList(yaml, "blacklist");
        boolean allowed = upgradeItemList(yaml, "allow-list");

        // The file is only saved when at least one block was rewritten; otherwise it stays
        // byte-for-byte as it was.
        if (blocked || allowed) {
            yaml.save(file);
        }

        return blocked || allowed;
    }

    private static boolean upgradeItemList(YamlConfiguration yaml, String list) {
        // A missing items key gives an empty list, so the loops below need no null check, while a
        // missing exact-items key stays null and counts as not legacy.
        List<?> raw = yaml.getList(list + ".items", Collections.emptyList());
        List<?> exact = yaml.getList(list + ".exact-items");

        // A block is legacy when the exact-items key exists at all or when any items entry is a
        // plain string; a list of only ItemStack entries is left alone.
        boolean legacy = exact != null;
        for (Object entry : raw) {
            legacy |= entry instanceof String;
        }

        if (!legacy) return false;

        List<ItemStack> items = new ArrayList<>();
        // Patterns already in the file are kept and converted entries are appended after them;
        // duplicates are not removed.
        List<String> patterns = new ArrayList<>(yaml.getStringList(list + ".patterns"));

        // ItemStack entries pass through unchanged, blank strings are dropped and any other
        // non-string object is discarded.
        for (Object entry : raw) {
            if (entry instanceof ItemStack) {
                items.add((ItemStack) entry);
            } else if (entry instanceof String && !((String) entry).trim().isEmpty()) {
                String text = ((String) entry).trim();
                // Text containing an asterisk skips the material lookup so it always becomes a
                // pattern, for example "*_sword" stays the pattern "*_sword".
                Material material = text.contains("*") ? null : Material.matchMaterial(text);

                // A name that matches no material, or matches air or a non-item material, is
                // stored as a lower-case pattern, so "Foo" becomes "foo" while "diamond_sword"
                // becomes a one-item DIAMOND_SWORD stack.
                if (material == null || material.isAir() || !material.isItem()) {
                    patterns.add(text.toLowerCase(Locale.ROOT));
                } else {
                    items.add(new ItemStack(material));
                }
            }
        }

        if (exact != null) {
            for (Object entry : exact) {
                // Each exact entry is decoded by AuctionRestock.decode; non-string entries and
                // entries that decode to null are dropped.
                ItemStack decoded = entry instanceof String ? AuctionRestock.decode((String) entry) : null;

                if (decoded != null) {
                    items.add(decoded);
                }
            }
        }

        // After these writes every items entry is an ItemStack and exact-items is gone, so running
        // the upgrade again on the saved file returns false.
        yaml.set(list + ".items", items);
        yaml.set(list + ".patterns", patterns);
        // Setting the path to null removes the exact-items key from the YAML.
        yaml.set(list + ".exact-items", null);
        return true;
    }

    private static Map<String, AuctionCategory> builtInCategories() {
        // Six categories, kept in insertion order, which is the same for the lite map and each
        // instance default.
        Map<String, AuctionCategory> found = new LinkedHashMap<>();

        found.put("blocks", AuctionCategory.of("Blocks", "GRASS_BLOCK", "BLOCKS"));
        found.put("combat", AuctionCategory.of("Combat", "IRON_SWORD", "COMBAT"));
        found.put("tools", AuctionCategory.of("Tools", "IRON_PICKAXE", "TOOLS"));
        found.put("food", AuctionCategory.of("Food", "BREAD", "FOOD"));
        found.put("potions", AuctionCategory.of("Potions", "POTION", "POTIONS"));
        found.put("enchanted", AuctionCategory.of("Enchanted", "ENCHANTED_BOOK", "ENCHANTED_BOOKS", "ENCHANTED"));
        return found;
    }

    /** @return an empty list in lite mode */
    public List<String> getCurrencies() {
        // In lite mode a new empty list is returned on every call, so a caller adding to it
        // changes nothing; otherwise the live field is returned.
        return lite ? new ArrayList<>() : currencies;
    }

    /** @return no per-currency limits in lite mode */
    public Map<String, AuctionPriceRange> getCurrencyPrices() {
        // Same pattern as getCurrencies: a throwaway empty map in lite mode, the stored map
        // otherwise.
        return lite ? new LinkedHashMap<>() : currencyPrices;
    }

    /** @return no per-currency taxes in lite mode */
    public Map<String, Double> getCurrencyTaxes() {
        return lite ? new LinkedHashMap<>() : currencyTaxes;
    }

    /** @return no per-item taxes in lite mode */
    public Map<String, Double> getItemTaxes() {
        // The stored taxes are kept while lite is set and come back unchanged once it is cleared.
        return lite ? new LinkedHashMap<>() : itemTaxes;
    }

    /** @return lite mode does not use the allow-list */
    public boolean isAllowListEnabled() {
        // Lite is checked first and ANDed with the stored flag, so switching lite off restores
        // whatever allowListEnabled was configured to.
        return !lite && allowListEnabled;
    }

    /** @return the built-in categories in lite mode, regardless of configured categories */
    public Map<String, AuctionCategory> getCategories() {
        // In lite mode the shared static map is returned, the same object for every instance.
        return lite ? LITE_CATEGORIES : categories;
    }

    /** @return the price guide is disabled in lite mode */
    public boolean isPriceGuide() {
        return !lite && priceGuide;
    }

    /** @return bundles are disabled in lite mode */
    public boolean isBundles() {
        return !lite && bundles;
    }

    /** @return the server restock is disabled in lite mode */
    public boolean isRestockEnabled() {
        // Like the other flags, the configured restock setting survives lite mode and applies
        // again once lite is cleared.
        return !lite && restockEnabled;
    }
}
