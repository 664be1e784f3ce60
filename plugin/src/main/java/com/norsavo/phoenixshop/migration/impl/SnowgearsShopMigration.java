/*
 * Imports another shop plugin's player shops in two phases. read() turns each shop YAML file under
 * the data folder into PlayerShop objects collected in an ImportReport. convert() later places
 * those shops onto world blocks through the PlayerShopsManager, so it relies on read() having
 * filled the report. Pricing comes once from config.yml and itemCurrency.yml, and owner names from
 * the name cache; both are shared by every file. Skipped or deferred shops are counted by reason
 * in a Tally, which turns the counts into report warnings at the end.
 */
package com.norsavo.phoenixshop.migration.impl;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.migration.ImportReport;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopMode;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.playershops.SignText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Migrates the player shops of the "Shop" plugin by snowgears.
 */
public class SnowgearsShopMigration extends FileMigration {
    
    /**
     * Serves as the plugin name and as the label for warnings raised during convert().
     */
    private static final String NAME = "Shop (snowgears)";
    private static final String FOLDER = "Shop";
    private static final String DATA = FOLDER + "/Data";
    
    /**
     * Keys the owner section of admin shops, and is also the prefix of admin shop types such as
     * "adminsell".
     */
    private static final String ADMIN = "admin";
    /**
     * Owner id given to shops under the admin section, which have no player owner.
     */
    private static final String NOBODY = new UUID(0, 0).toString();
    
    /** Every yml in Shop/Data is a shop except these. */
    private static final List<String> NOT_SHOPS = Arrays.asList("itemcurrency.yml", "gambledisplayitem.yml", "playernamecache.yml");
    
    /** Owners keyed as "name (uuid)". */
    private static final Pattern LEGACY_OWNER = Pattern.compile("^(.*) \\(([0-9a-fA-F-]{36})\\)$");
    
    private static final String ICON =
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTgwNDRkZ"
            + "jdlZWNlOTIyNzE0ZGE0ZmMxMWQ1ZWM4YTVlZDZlNTYyZGU1YzcyODU0ODcwODc3M2E3YWI1NzZlMyJ9fX0=";
    
    /**
     * @param pluginsFolder the server's plugins folder
     */
    public SnowgearsShopMigration(File pluginsFolder) {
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
        return Arrays.asList(DATA + "/<uuid>.yml", DATA + "/" + ADMIN + ".yml", FOLDER + "/config.yml");
    }
    
    @Override
    public String getPricing() {
        return "free";
    }
    
    @Override
    public List<String> getConflictingPlugins() {
        return Collections.singletonList("Shop");
    }
    
    /**
     * Whether there is anything to migrate.
     */
    @Override
    public boolean isAvailable() {
        // Only shop files count toward availability; a config or currency file on its own is not
        // enough.
        return !shopFiles().isEmpty();
    }
    
    /**
     * Reads every shop under Shop/Data.
     */
    @Override
    public ImportReport read() {
        ImportReport report = new ImportReport(NAME);
        List<File> files = shopFiles();
        // With no shop files, a single warning keyed on the data folder is the whole report, and
        // pricing and names are never loaded.
        if (files.isEmpty()) {
            report.warnKey(DATA, "import.reasons.no-shop-data");
            return report;
        }
        // Resolved once here and passed to every file, so all shops in one run share the same
        // currency setup.
        Pricing pricing = pricing(report);
        Map<String, String> names = names();
        for (File file : files) {
            readFile(file, pricing, names, report);
        }
        return report;
    }
    
    /**
     * Every shop file, in a stable order.
     */
    private List<File> shopFiles() {
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // list.
        File[] listed = file(DATA).listFiles();
        List<File> files = new ArrayList<>();
        if (listed == null) {
            return files;
        }
        for (File file : listed) {
            // NOT_SHOPS holds lowercase names, so the name is lowercased first; "ItemCurrency.yml"
            // is then excluded like "itemcurrency.yml".
            String lower = file.getName().toLowerCase(Locale.ENGLISH);
            if (file.isFile() && lower.endsWith(".yml") && !NOT_SHOPS.contains(lower)) {
                files.add(file);
            }
        }
        // listFiles order is platform dependent; a stable order keeps the report reproducible
        Collections.sort(files);
        return files;
    }
    
    private Pricing pricing(ImportReport report) {
        File config = file(FOLDER + "/config.yml");
        // A missing config file or a missing currency.type key both mean ITEM.
        String type = config.isFile() ? YamlConfiguration.loadConfiguration(config).getString("currency.type", "ITEM") : "ITEM";
        // Any unrecognised type falls to the default branch and is treated like ITEM, so a value
        // such as "points" prices shops in the currency item.
        switch (type.trim().toUpperCase(Locale.ENGLISH)) {
            case "VAULT":
                return new Pricing("money", null);
            case "EXPERIENCE":
                return new Pricing("experience", null);
            case "ITEM":
            default:
                // Item pricing is stored as the "money" currency plus the currency item as
                // payment; price() attaches that item to every non-barter shop.
                return new Pricing("money", currencyItem(report));
        }
    }
    
    /**
     * The item a shop is priced in, as stored in Data/itemCurrency.yml;
     * an emerald when there is none.
     */
    private ItemStack currencyItem(ImportReport report) {
        File file = file(DATA + "/itemCurrency.yml");
        if (file.isFile()) {
            // A null result from load, a missing key or an AIR item all fall through to the
            // emerald.
            YamlConfiguration yaml = load(file, report);
            ItemStack item = yaml == null ? null : yaml.getItemStack("item");
            if (item != null && item.getType() != Material.AIR) {
                return item;
            }
        }
        return new ItemStack(Material.EMERALD);
    }
    
    /**
     * Owner names by lowercase uuid, from Data/playerNameCache.yml.
     */
    private Map<String, String> names() {
        Map<String, String> names = new HashMap<>();
        File file = file(DATA + "/playerNameCache.yml");
        if (!file.isFile()) {
            return names;
        }
        // Loaded directly rather than through load, so a broken cache adds no report entry and
        // only leaves owners to the offline-name lookup.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            String name = yaml.getString(key);
            if (name != null && !name.isEmpty()) {
                // Keys are lowercased so that owner(), which looks up lowercased uuids, matches
                // regardless of how the cache wrote them.
                names.put(key.toLowerCase(Locale.ENGLISH), name);
            }
        }
        return names;
    }
    
    private void readFile(File file, Pricing pricing, Map<String, String> names, ImportReport report) {
        YamlConfiguration yaml = load(file, report);
        if (yaml == null) {
            return;
        }
        // Expected layout is shops, then owner key, then shop number, then the shop entry.
        ConfigurationSection owners = yaml.getConfigurationSection("shops");
        if (owners == null) {
            return;
        }
        // One Tally per file, so each warning is attributed to that file's path.
        Tally tally = new Tally();
        for (String key : owners.getKeys(false)) {
            ConfigurationSection entries = owners.getConfigurationSection(key);
            if (entries == null) {
                continue;
            }
            Owner owner = owner(key, names);
            for (String number : entries.getKeys(false)) {
                ConfigurationSection entry = entries.getConfigurationSection(number);
                // Entries under an unrecognised owner key are each counted as incomplete rather
                // than dropped without trace, as are entries that are not sections.
                if (owner == null || entry == null) {
                    tally.add("shop-incomplete");
                    continue;
                }
                PlayerShop shop = readShop(entry, owner, pricing, tally);
                if (shop != null) {
                    report.add(shop);
                }
            }
        }
        tally.report(path(file), report);
    }
    
    /**
     * The owner a shop's yml section is keyed by.
     */
    static Owner owner(String key, Map<String, String> names) {
        // Tried in order: the admin key, the legacy "name (uuid)" form, then a bare uuid. Any
        // other key yields null.
        if (ADMIN.equals(key)) {
            return new Owner(NOBODY, "", true);
        }
        Matcher legacy = LEGACY_OWNER.matcher(key);
        // The regex allows hyphens anywhere in the 36 characters, so isUuid confirms the group
        // really parses; "Alex (uuid)" then gives name Alex and the lowercased uuid.
        if (legacy.matches() && isUuid(legacy.group(2))) {
            return new Owner(legacy.group(2).toLowerCase(Locale.ENGLISH), legacy.group(1), false);
        }
        if (!isUuid(key)) {
            return null;
        }
        String id = key.toLowerCase(Locale.ENGLISH);
        String cached = names.get(id);
        // The name comes from the cache first, then from the server's offline player data, and is
        // empty when neither knows it.
        return new Owner(id, cached != null ? cached : offlineName(id), false);
    }
    
    private PlayerShop readShop(ConfigurationSection entry, Owner owner, Pricing pricing, Tally tally) {
        // The location is expected as "world,x,y,z"; coordinates() checks the part count.
        String[] location = entry.getString("location", "").split(",");
        String rawType = entry.getString("type", "").trim().toLowerCase(Locale.ENGLISH);
        // Admin status comes from either source. For example, "adminsell" under a player owner
        // gives admin true and type "sell", while "sell" under the admin key stays "sell" with
        // admin true.
        boolean admin = owner.admin || rawType.startsWith(ADMIN);
        String type = admin && rawType.startsWith(ADMIN) ? rawType.substring(ADMIN.length()).trim() : rawType;
        
        // Gamble shops are rejected before any other validation, so they are counted as
        // unsupported rather than incomplete.
        if ("gamble".equals(type)) {
            tally.add("gamble-unsupported");
            return null;
        }
        
        int[] sign = coordinates(location);
        double price = number(entry.getString("price"));
        // The cast truncates, so "2.9" becomes 2 and "0.5" becomes 0, which the check below
        // rejects; NaN casts to 0 and is rejected too.
        int amount = (int) number(entry.getString("amount"));
        if (sign == null
                || Double.isNaN(price) || price < 0
                || amount <= 0
                || !Arrays.asList("sell", "buy", "combo", "barter").contains(type)) {
            tally.add("shop-incomplete");
            return null;
        }
        
        // Only combo shops need priceSell; other types get 0, which passes the check.
        double priceSell = "combo".equals(type) ? number(entry.getString("priceSell")) : 0;
        if (Double.isNaN(priceSell) || priceSell < 0) {
            tally.add("shop-incomplete");
            return null;
        }
        
        // The world must be loaded at read time, and it is only checked once the entry's fields
        // have parsed.
        if (Bukkit.getWorld(location[0]) == null) {
            tally.add("world-missing");
            return null;
        }
        
        ItemStack item = entry.getItemStack("item");
        ItemStack barter = "barter".equals(type) ? entry.getItemStack("itemBarter") : null;
        if (isEmpty(item) || "barter".equals(type) && isEmpty(barter)) {
            tally.add("no-item");
            return null;
        }
        
        PlayerShop shop = new PlayerShop();
        // A single-item clone is stored as the sample, while the trade size travels separately in
        // amount.
        ItemStack sample = item.clone();
        sample.setAmount(1);
        shop.setOwner(owner.id);
        shop.setOwnerName(owner.name);
        shop.setAdmin(admin);
        shop.setSign(location[0] + ";" + sign[0] + ";" + sign[1] + ";" + sign[2]);
        // This container is computed from the stored facing; place() later replaces it with the
        // one derived from the actual sign block.
        shop.setContainer(container(location[0], sign, entry.getString("facing")));
        shop.setItem(sample);
        shop.setAmount(amount);
        // Display is turned off only by an explicit "NONE", so a missing displayType keeps it on.
        shop.setDisplay(!"NONE".equalsIgnoreCase(entry.getString("displayType", "")));
        price(shop, type, price, priceSell, barter, pricing);
        return shop;
    }
    
    private static void price(PlayerShop shop, String type, double price, double priceSell, ItemStack barter, Pricing pricing) {
        // For combo, price becomes the sell price and priceSell the buy price; price 10 with
        // priceSell 4 gives sellPrice 10 and buyPrice 4.
        switch (type) {
            case "sell": // "sell" is sold to players; the owner buys
                shop.setMode(PlayerShopMode.BUY);
                shop.setBuyPrice(price);
                break;
            case "buy": // "buy" is bought from players; the owner sells
                shop.setMode(PlayerShopMode.SELL);
                shop.setSellPrice(price);
                break;
            case "combo":
                shop.setMode(PlayerShopMode.BOTH);
                shop.setBuyPrice(priceSell);
                shop.setSellPrice(price);
                break;
            // Returning early keeps the configured currency item from overwriting the barter item
            // as payment.
            default: // barter: paid with the barter item
                shop.setMode(PlayerShopMode.BUY);
                shop.setBuyPrice(price);
                shop.setCurrency("money");
                shop.setPayment(barter);
                return;
        }
        shop.setCurrency(pricing.currency);
        // Vault and experience pricing carry no item, so the shop's payment is left as it was.
        if (pricing.payment != null) {
            shop.setPayment(pricing.payment);
        }
    }
    
    /**
     * The container id for a shop: the block behind the sign, opposite its
     * wall facing; empty when the facing is not a wall direction.
     */
    static String container(String world, int[] sign, String facing) {
        // Worked example: a sign at 10,64,20 facing NORTH (modZ -1) gives container
        // "world;10;64;21", the block the sign hangs on.
        BlockFace face = wallFace(facing);
        if (face == null) {
            return "";
        }
        return world + ";" + (sign[0] - face.getModX()) + ";" + sign[1] + ";" + (sign[2] - face.getModZ());
    }
    
    private static BlockFace wallFace(String facing) {
        if (facing == null) {
            return null;
        }
        try {
            BlockFace face = BlockFace.valueOf(facing.trim().toUpperCase(Locale.ENGLISH));
            // UP, DOWN and diagonal faces are rejected, which leaves the container empty.
            return face == BlockFace.NORTH || face == BlockFace.SOUTH || face == BlockFace.EAST || face == BlockFace.WEST ? face : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
    
    private static int[] coordinates(String[] location) {
        // Exactly four comma-separated parts are required, so a world name that contains a comma
        // fails here.
        if (location.length != 4 || location[0].trim().isEmpty()) {
            return null;
        }
        int[] parsed = new int[3];
        for (int index = 0; index < 3; index++) {
            double value = number(location[index + 1]);
            if (Double.isNaN(value)) {
                return null;
            }
            // Flooring keeps negative coordinates correct: "-0.5" becomes -1, where a plain cast
            // would give 0.
            parsed[index] = (int) Math.floor(value);
        }
        return parsed;
    }
    
    private static double number(String value) {
        if (value == null) {
            // NaN marks a missing or unparseable value; every caller checks it with Double.isNaN.
            return Double.NaN;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }
    
    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }
    
    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            // UUID.fromString also accepts short forms such as "1-2-3-4-5", so the length check
            // insists on the full 36-character form.
            return value.length() == 36;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
    
    private static String offlineName(String id) {
        // Falls back to an empty name when the server has no name for the id.
        OfflinePlayer player = Bukkit.getOfflinePlayer(UUID.fromString(id));
        String name = player == null ? null : player.getName();
        return name == null ? "" : name;
    }
    
    /**
     * Puts the shops read earlier onto the blocks Shop saved.
     *
     * @param plugin the plugin to import into
     * @param report the read report
     * @return the number of shops created
     */
    @Override
    public int convert(PhoenixShop plugin, ImportReport report) {
        // One Tally covers the whole run, and its warnings are filed under NAME.
        Tally tally = new Tally();
        int written = 0;
        for (PlayerShop shop : report.getPlayerShops()) {
            if (place(plugin, shop, tally)) {
                written++;
            }
        }
        // Saved once after every shop is placed, including pending ones.
        plugin.getPlayerShopsManager().save();
        tally.report(NAME, report);
        return written;
    }
    
    private boolean place(PhoenixShop plugin, PlayerShop shop, Tally tally) {
        Block sign = shop.getSignBlock();
        if (sign == null) {
            tally.add("world-missing");
            return false;
        }
        // A sign that already holds a shop is counted as taken before any block checks run.
        if (plugin.getPlayerShopsManager().exists(sign)) {
            tally.add("shop-taken");
            return false;
        }
        World world = sign.getWorld();
        // Unloaded chunks are not loaded here; the shop is stored as pending instead.
        if (!isLoaded(world, sign)) {
            return pending(plugin, shop, tally);
        }
        BlockData data = sign.getBlockData();
        if (!(data instanceof WallSign)) {
            tally.add("no-sign", where(sign));
            return false;
        }
        // A wall sign faces away from the block it hangs on, so the opposite face is the
        // container; this replaces the container computed at read time.
        Block behind = sign.getRelative(((WallSign) data).getFacing().getOppositeFace());
        shop.setContainer(LocationUtil.serialize(behind.getLocation()));
        if (!isLoaded(world, behind)) {
            return pending(plugin, shop, tally);
        }
        // The block must be on the manager's supported list and also have a Container state.
        if (!PlayerShopsManager.isSupported(behind) || !(behind.getState() instanceof Container)) {
            // The sample is a readable block name, for example ENDER_CHEST becomes "ender chest".
            tally.add("container-unsupported", behind.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '));
            return false;
        }
        
        try {
            plugin.getPlayerShopsManager().create(shop);
        } catch (Exception ex) {
            tally.failed(ex.getMessage());
            return false;
        }
        // Sign text is written only for live shops, using the currency registered under the shop's
        // currency name; pending shops skip it.
        new SignText(shop, plugin.getCurrencies().get(shop.getCurrency())).apply(sign);
        return true;
    }
    
    /**
     * Pending shops are still created and counted as written by convert(), and are also tallied
     * under pending-chunks.
     */
    private static boolean pending(PhoenixShop plugin, PlayerShop shop, Tally tally) {
        shop.setPending(true);
        try {
            plugin.getPlayerShopsManager().create(shop);
        } catch (Exception ex) {
            tally.failed(ex.getMessage());
            return false;
        }
        tally.add("pending-chunks");
        return true;
    }
    
    private static String where(Block block) {
        return block.getWorld().getName() + " " + block.getX() + ", " + block.getY() + ", " + block.getZ();
    }
    
    private static boolean isLoaded(World world, Block block) {
        // Shifting by 4 converts block coordinates to chunk coordinates: x 17 is chunk 1 and x -1
        // is chunk -1.
        return world.isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
    }
    
    /**
     * The owner a shop's yml section is keyed by.
     */
    @Getter
    @AllArgsConstructor
    static final class Owner {
        
        /**
         * Either a lowercased uuid or NOBODY for admin shops.
         */
        private final String id;
        private final String name;
        private final boolean admin;
        
    }
    
    @AllArgsConstructor
    private static final class Pricing {
        
        private final String currency;
        
        /** Null when the currency carries no item to store, as with money. */
        private final ItemStack payment;
        
    }
    
    /**
     * Tracks every shop left behind, so nothing is thrown away silently.
     */
    private static final class Tally {
        
        /**
         * At most five distinct examples are kept per reason; later ones are only counted.
         */
        private static final int SAMPLES = 5;
        
        /**
         * Insertion order makes warnings appear in the order their reasons were first met.
         */
        private final Map<String, Integer> counts = new LinkedHashMap<>();
        private final Map<String, Set<String>> samples = new HashMap<>();
        /**
         * Only the first failure's message is kept; later failures just raise the count.
         */
        private String error;
        
        private void add(String key) {
            counts.merge(key, 1, Integer::sum);
        }
        
        private void add(String key, String sample) {
            add(key);
            Set<String> kept = samples.computeIfAbsent(key, ignored -> new LinkedHashSet<>());
            if (kept.size() < SAMPLES) {
                kept.add(sample);
            }
        }
        
        private void failed(String message) {
            add("shops-write-failed");
            if (error == null) {
                // String.valueOf turns a null exception message into the text "null".
                error = String.valueOf(message);
            }
        }
        
        private void report(String file, ImportReport report) {
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                Set<String> kept = samples.get(count.getKey());
                // Write failures report the first error instead of examples; other reasons add
                // examples only when some were recorded.
                if ("shops-write-failed".equals(count.getKey())) {
                    report.warnKey(file, "import.reasons.shops-write-failed", "%count%", String.valueOf(count.getValue()), "%error%", error);
                } else if (kept != null) {
                    report.warnKey(file, "import.reasons." + count.getKey(), "%count%", String.valueOf(count.getValue()), "%examples%", String.join(", ", kept));
                } else {
                    report.warnKey(file, "import.reasons." + count.getKey(), "%count%", String.valueOf(count.getValue()));
                }
            }
        }
        
    }
    
}
