/*
 * Imports an EconomyShopGUI install into the report that read() returns. The report gets one shop
 * whose categories come from per-section YAML files or a single legacy shops.yml, along with price
 * modifiers, rotation settings, stock and per-player counters from SQLite or MySQL, and
 * transaction history. read() first builds categories and items through fill and readItem and
 * records each entry's config path in a map of Placed values. The database and history readers
 * then look rows up by those same paths, so they must run after every category is filled. Link
 * buttons and click mappings live in fields that read() resets before each run, and most things
 * that cannot be carried over become warning keys on the report.
 */
package com.norsavo.phoenixshop.migration.impl;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XPotion;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.PurchaseItem;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.migration.ImportReport;
import com.norsavo.phoenixshop.storage.models.Transaction;
import com.norsavo.phoenixshop.util.Materials;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.KnowledgeBookMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.potion.PotionEffect;

public class EconomyShopGuiMigration extends FileMigration {

    /**
     * folder() checks these in this order, so when both folders hold shop data the Premium one is
     * used.
     */
    private static final String[] FOLDERS = {"EconomyShopGUI-Premium", "EconomyShopGUI"};
    private static final String SHOP = "economyshopgui";

    /**
     * Item-entry keys that readItem counts as handled; reportUnread gets this set, plus BAKED_KEYS
     * when baking succeeded, and reports any other key of an entry.
     */
    private static final Set<String> ENTRY_KEYS = new HashSet<>(Arrays.asList(
            "material", "buy", "sell", "amount", "slot", "page", "ecotype", "economy", "name", "displayname",
            "lore", "displaylore", "enchantments", "itemflags", "item-flags", "custom-model-data", "custommodeldata",
            "stack-size", "stack", "spawnertype", "enchantment-glint", "armor-trim", "buy-prices", "sell-prices",
            "buy-commands", "sell-commands", "giveitem", "permission", "stock-limit-global", "auto-restock-global",
            "auto-restock-global-frequency", "stock-limit-player", "auto-restock-player",
            "auto-restock-player-frequency", "sell-limit-player", "auto-restock-player-sell",
            "auto-restock-player-sell-frequency", "sell-limit-global", "auto-restock-global-sell",
            "auto-restock-global-sell-frequency", "section", "max-buy", "min-sell", "potiontypes", "instrument",
            "skull-texture", "skullowner", "armorcolor", "nbtdata", "hidden", "requirements", "dynamic-pricing",
            "display-item", "display-lore", "spawner-type", "hide-flags", "level-requirement", "permission-requirement",
            "fixed-stack-size", "requireitem", "bedrock-texture", "ignored-tags", "display-chance", "action",
            "if-not-met", "max-sell", "min-buy", "refill-stock"));
    /**
     * Counted as handled only when bake() returns true; if baking is skipped or fails, these keys
     * stay outside the handled set and are reported as unread.
     */
    private static final Set<String> BAKED_KEYS = new HashSet<>(Arrays.asList(
            "duration", "colors", "fade-colors", "flicker", "trail", "shape", "recipes", "stew-effect",
            "ominous-strength", "components"));
    /**
     * Section-settings keys that category() treats as read; any other key of a section's settings
     * is reported through reportUnread.
     */
    private static final Set<String> SECTION_KEYS = new HashSet<>(Arrays.asList(
            "enable", "slot", "title", "hidden", "sub-section", "subsection", "display-item", "economy",
            "click-commands", "dynamic-pricing", "fill-item", "item-layout", "nav-bar", "item", "damaged-items",
            "gui-rows", "close-menu", "bedrock-title", "hide-if-no-perms", "click-mappings", "enchanted-variants",
            "shop-type", "rotating-shop-settings"));

    /**
     * Captures the first number of the floats list of a custom_model_data component, quoted or
     * not, e.g. "minecraft:custom_model_data":{floats:[7]} gives 7.
     */
    private static final Pattern MODEL_COMPONENT = Pattern.compile(
            "\"?minecraft:custom_model_data\"?\\s*:\\s*\\{[^}]*floats\\s*:\\s*\\[\\s*(\\d+)");
    /**
     * Unanchored and case-insensitive, so both "Unbreakable:1" and "Unbreakable:1b" match.
     */
    private static final Pattern UNBREAKABLE = Pattern.compile("(?i)Unbreakable\\s*:\\s*1");
    /**
     * Removes the two NBT tags this importer can carry, with the commas and spaces around them.
     * bake() warns with nbt-partial when anything other than braces and whitespace is left.
     */
    private static final Pattern NBT_KNOWN = Pattern.compile(
            "(?i)\\s*,?\\s*(CustomModelData\\s*:\\s*\\d+|Unbreakable\\s*:\\s*1b?)\\s*,?\\s*");

    /**
     * stew() passes these to buildPotionEffect as durations, keyed by the upper-case effect name;
     * any name not listed uses 160.
     */
    private static final Map<String, Integer> STEW_TICKS = new HashMap<>();
    /**
     * Only these three action names survive in clicks(); any other action in a click mapping is
     * dropped.
     */
    private static final Map<String, String> CLICK_ACTIONS = new HashMap<>();

    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZmZjNTA3ZTg3OWExOWM0ZGE3ZDJiYTY4ODk5Yjk3NWVhZmYzZWU0ZjZhMzBmYmEyMmVhODU2Mzk1NDgzYWQ5MCJ9fX0=";

    static {
        STEW_TICKS.put("NIGHT_VISION", 100);
        STEW_TICKS.put("JUMP_BOOST", 120);
        STEW_TICKS.put("WEAKNESS", 180);
        STEW_TICKS.put("BLINDNESS", 160);
        STEW_TICKS.put("POISON", 240);
        STEW_TICKS.put("SATURATION", 7);
        STEW_TICKS.put("FIRE_RESISTANCE", 80);
        STEW_TICKS.put("REGENERATION", 160);
        STEW_TICKS.put("WITHER", 160);

        CLICK_ACTIONS.put("BUY", "BUY");
        CLICK_ACTIONS.put("SELL", "SELL");
        CLICK_ACTIONS.put("SELL_ALL", "SELL_ALL");
    }

    /**
     * Button sections that open another section, keyed by that section's name. fill() stores only
     * the first button per target (it follows the putIfAbsent on links), and read() uses it to
     * give the child category its look and order.
     */
    private final Map<String, ConfigurationSection> linkButtons = new HashMap<>();
    /**
     * Global click mappings from config.yml, action to click. clicks() lays each section's own
     * mappings over them.
     */
    private final Map<String, String> clickMappings = new LinkedHashMap<>();
    /**
     * economy-provider from config.yml, or null when there is no config. read() sets it before any
     * category is built.
     */
    private String provider;

    public EconomyShopGuiMigration(File pluginsFolder) {
        super(pluginsFolder);
    }

    @Override
    public String getPluginName() {
        return "EconomyShopGUI";
    }

    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public String getPricing() {
        return "free-and-paid";
    }

    @Override
    public List<String> getConflictingPlugins() {
        return Arrays.asList(FOLDERS);
    }

    @Override
    public boolean isDatabaseMigrated() {
        return true;
    }

    @Override
    public List<String> getFiles() {
        return Arrays.asList(
                "EconomyShopGUI/shops/*.yml",
                "EconomyShopGUI/sections/*.yml",
                "EconomyShopGUI-Premium/database.db",
                "EconomyShopGUI-Premium/transactions/transactions.db");
    }

    @Override
    public boolean isAvailable() {
        return folder() != null;
    }

    /**
     * Returns the first folder that has either a shops directory or a legacy shops.yml. Null means
     * neither layout exists, and read() then stops with a no-shop-data warning.
     */
    private String folder() {
        for (String folder : FOLDERS) {
            if (file(folder + "/shops").isDirectory() || file(folder + "/shops.yml").isFile()) {
                return folder;
            }
        }
        return null;
    }

    @Override
    public ImportReport read() {
        ImportReport report = new ImportReport(getPluginName());
        String folder = folder();
        if (folder == null) {
            report.warnKey("EconomyShopGUI", "import.reasons.no-shop-data");
            return report;
        }

        // config.yml is optional. Without it the provider is null, no global click mappings apply,
        // the shop currency becomes money, and price modifiers and MySQL are skipped.
        YamlConfiguration config = file(folder + "/config.yml").isFile()
                ? load(file(folder + "/config.yml"), report) : null;
        Shop shop = shop(SHOP, "&aShop");
        Map<String, Placed> paths = new HashMap<>();
        Map<String, String> links = new HashMap<>();
        Map<String, File> origins = new HashMap<>();
        // These fields outlive a single call, so they are reset here before any file is read.
        linkButtons.clear();
        clickMappings.clear();

        provider = config == null ? null : config.getString("economy-provider");
        if (config != null && config.isConfigurationSection("click-mappings")) {
            clickMappings.putAll(actions(config.getConfigurationSection("click-mappings")));
        }

        shop.setOpenCommand("shop");
        // Falls back to money when the provider is missing or cannot be mapped.
        shop.setCurrency(currencyOrMoney(provider, file(folder + "/config.yml"), report));

        // A shops directory takes precedence over the legacy file when both exist.
        if (file(folder + "/shops").isDirectory()) {
            readFolders(folder, shop, paths, links, origins, report);
        } else {
            readLegacy(folder, shop, paths, links, origins, report);
        }

        // sections opened from another section's button become its subcategories
        for (Map.Entry<String, String> link : links.entrySet()) {
            Category child = shop.getCategory(link.getKey());
            // A link to a section that was not imported, or a section linking to itself, is
            // ignored. Otherwise the child is made visible under its parent even if its own
            // settings hid it.
            if (child == null || link.getKey().equalsIgnoreCase(link.getValue())) {
                continue;
            }
            child.setParent(link.getValue());
            child.setHidden(false);
            ConfigurationSection button = linkButtons.get(link.getKey());
            if (button != null) {
                // The button's look is laid over the child's own settings with unread reporting
                // off, and the button's slot becomes the child's order; the child keeps its
                // current order when the button has no slot.
                decorateButton(child, button, origins.get(link.getValue()), false, report);
                child.setOrder(button.getInt("slot", child.getOrder()));
            }
        }
        // Linking runs before pruning, so a category with no items but with linked children
        // survives. Sorting comes last, once the final set of categories is known.
        prune(shop, origins, report);
        shop.getCategories().sort((one, two) -> Integer.compare(one.getOrder(), two.getOrder()));

        // With no categories left the shop is not added, and price modifiers, database counters
        // and history are not read either.
        if (shop.getCategories().isEmpty()) {
            return report;
        }

        report.add(shop);
        // Runs after the categories are in place, because per-section sell multipliers look their
        // category up by name.
        priceModifiers(config, shop, folder + "/config.yml", report);

        // Runs after filling, because database rows are matched to items through the paths map
        // built there.
        if (file(folder + "/database.db").isFile() || isMysql(config)) {
            readDatabase(folder, config, paths, report);
        }
        if (file(folder + "/transactions/transactions.db").isFile()) {
            readTransactions(file(folder + "/transactions/transactions.db"), paths, report);
        }
        if (file(folder + "/transaction-log.txt").isFile()) {
            report.warnKey(folder + "/transaction-log.txt", "import.reasons.text-log");
        }
        return report;
    }

    private void readFolders(String folder, Shop shop, Map<String, Placed> paths, Map<String, String> links,
                             Map<String, File> origins, ImportReport report) {
        // Keys are paths relative to the shops folder, e.g. "tools/axes.yml" for
        // shops/tools/axes.yml; the key is reused below to find a matching settings file.
        Map<String, File> files = new LinkedHashMap<>();
        collect(file(folder + "/shops"), "", files);
        for (Map.Entry<String, File> listed : files.entrySet()) {
            File file = listed.getValue();
            YamlConfiguration yaml = load(file, report);
            String section = fileName(file);
            // Settings are looked for first at the same relative path under sections/, then as the
            // section name plus .yml directly under sections/.
            File nested = file(folder + "/sections/" + listed.getKey());
            File settingsFile = nested.isFile() ? nested : file(folder + "/sections/" + section + ".yml");
            YamlConfiguration settings = settingsFile.isFile() ? load(settingsFile, report) : null;
            // A shop file that failed to load is skipped, but only after its settings were loaded.
            // A null category means the section is decoration only.
            if (yaml == null) {
                continue;
            }
            Category category = category(section, settings, settingsFile, report);
            if (category == null) {
                continue;
            }
            Map<String, ConfigurationSection> entries = new LinkedHashMap<>();
            // Paged files give keys like "page1.items.5" and flat files give "items.5". fill()
            // prefixes them with the section name, so the stored paths read "blocks.page1.items.5"
            // or "blocks.items.5".
            if (yaml.isConfigurationSection("pages")) {
                ConfigurationSection pages = yaml.getConfigurationSection("pages");
                for (String page : pages.getKeys(false)) {
                    ConfigurationSection items = pages.getConfigurationSection(page + ".items");
                    if (items == null) {
                        continue;
                    }
                    for (String key : items.getKeys(false)) {
                        entries.put(page + ".items." + key, items.getConfigurationSection(key));
                    }
                }
            } else if (yaml.isConfigurationSection("items")) {
                ConfigurationSection items = yaml.getConfigurationSection("items");
                for (String key : items.getKeys(false)) {
                    entries.put("items." + key, items.getConfigurationSection(key));
                }
            }
            fill(category, section, entries, file, paths, links, report);
            damaged(category, settings, settingsFile, report);
            addCategory(shop, category, file, origins);
            // only files with a flat item list are read as rotating shops
            if (!yaml.isConfigurationSection("pages") && yaml.isConfigurationSection("items")) {
                rotation(shop, category, section, yaml.getConfigurationSection("items"), settings,
                        settingsFile, paths, report);
            }
        }
    }

    private void rotation(Shop shop, Category category, String section, ConfigurationSection items,
                          ConfigurationSection settings, File file, Map<String, Placed> paths, ImportReport report) {
        if (category.getItems().isEmpty()) {
            return; // a shop with no offers left has no stock to rotate
        }
        ConfigurationSection rotating = settings == null ? null : settings.getConfigurationSection("rotating-shop-settings");
        String frequency = rotating == null ? null : rotating.getString("frequency");
        String interval = rotating == null ? null : rotating.getString("interval");
        String schedule;
        // frequency is used as written. A bare-number interval is read as seconds, so "3600"
        // becomes "3600s" while "2h" stays as is. With neither, the schedule defaults to daily
        // with a warning.
        if (frequency != null && !frequency.trim().isEmpty()) {
            schedule = frequency.trim();
        } else if (interval != null && !interval.trim().isEmpty()) {
            schedule = interval.trim().matches("\\d+") ? interval.trim() + "s" : interval.trim();
        } else {
            schedule = "daily";
            report.warnKey(path(file), "import.reasons.rotation-no-timing");
        }
        // Counts display-slots across every rotation page; any count above zero is passed on but
        // also warned about.
        int shown = displaySlots(rotating);
        if (shown > 0) {
            report.warnKey(path(file), "import.reasons.rotation-slots");
        }
        Map<String, Double> chances = new LinkedHashMap<>();
        // Only imported entries with a positive display-chance get a chance, keyed by item
        // identifier. The lookup key has the same form that fill() stored: section + ".items." +
        // key.
        for (String key : items.getKeys(false)) {
            ConfigurationSection entry = items.getConfigurationSection(key);
            Placed placed = paths.get(section + ".items." + key);
            if (entry == null || placed == null || !entry.contains("display-chance")) {
                continue;
            }
            double chance = percent(entry.getString("display-chance"));
            if (chance > 0) {
                chances.put(placed.item.getIdentifier(), chance);
            }
        }
        // can-repeat defaults to true and broadcast to false, including when there are no rotation
        // settings at all.
        report.add(new ImportReport.Rotation(shop.getIdentifier(), category.getIdentifier(), schedule, shown,
                rotating == null || rotating.getBoolean("can-repeat", true),
                rotating != null && rotating.getBoolean("broadcast", false), chances));
    }

    /**
     * Sums the lengths of every page's display-slots list; e.g. two pages with 3 and 4 slots give
     * 7. Without a pages section the result is 0.
     */
    private static int displaySlots(ConfigurationSection rotating) {
        ConfigurationSection pages = rotating == null ? null : rotating.getConfigurationSection("pages");
        if (pages == null) {
            return 0;
        }
        int slots = 0;
        for (String page : pages.getKeys(false)) {
            slots += pages.getIntegerList(page + ".display-slots").size();
        }
        return slots;
    }

    /**
     * "25%" and "25" both give 25. Null or unparsable text gives -1, which rotation() drops
     * because it keeps only positive chances.
     */
    private static double percent(String raw) {
        if (raw == null) {
            return -1;
        }
        try {
            return Double.parseDouble(raw.replace("%", "").trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private void readLegacy(String folder, Shop shop, Map<String, Placed> paths, Map<String, String> links,
                            Map<String, File> origins, ImportReport report) {
        File file = file(folder + "/shops.yml");
        YamlConfiguration yaml = load(file, report);
        if (yaml == null) {
            return;
        }
        // Sections sit either under a top-level "shops" key or directly at the root of shops.yml.
        ConfigurationSection root = yaml.isConfigurationSection("shops")
                ? yaml.getConfigurationSection("shops") : yaml;
        File sectionsFile = file(folder + "/sections.yml");
        YamlConfiguration sections = sectionsFile.isFile() ? load(sectionsFile, report) : null;
        // Each top-level key is one section, and its child keys are item entries. Once fill() adds
        // the section name, their paths look like "blocks.5".
        for (String section : root.getKeys(false)) {
            ConfigurationSection page = root.getConfigurationSection(section);
            if (page == null) {
                // A top-level value that is not a section is warned about and skipped.
                report.warnKey(path(file), "import.reasons.entries-not-sections");
                continue;
            }
            ConfigurationSection settings = legacySettings(sections, section);
            Category category = category(section, settings, sectionsFile, report);
            if (category == null) {
                continue;
            }
            Map<String, ConfigurationSection> entries = new LinkedHashMap<>();
            for (String key : page.getKeys(false)) {
                entries.put(key, page.getConfigurationSection(key));
            }
            fill(category, section, entries, file, paths, links, report);
            damaged(category, settings, sectionsFile, report);
            addCategory(shop, category, file, origins);
        }
    }

    /**
     * Tries ShopSections.<section>, then sections.<section>, then <section> at the root of
     * sections.yml. Gives null when no sections.yml was loaded or nothing matches.
     */
    private static ConfigurationSection legacySettings(YamlConfiguration sections, String section) {
        if (sections == null) {
            return null;
        }
        for (String root : new String[] {"ShopSections", "sections"}) {
            if (sections.isConfigurationSection(root + "." + section)) {
                return sections.getConfigurationSection(root + "." + section);
            }
        }
        return sections.getConfigurationSection(section);
    }

    /**
     * Records the file each category came from, so later warnings, such as those from prune(), can
     * point at it.
     */
    private void addCategory(Shop shop, Category category, File file, Map<String, File> origins) {
        origins.put(category.getIdentifier(), file);
        shop.getCategories().add(category);
    }

    // repeatedly drops categories that have neither items nor subcategories left
    private void prune(Shop shop, Map<String, File> origins, ImportReport report) {
        boolean removed = true;
        // Removing an empty child can leave its parent empty too, so passes repeat until one
        // removes nothing. For example, a parent A whose only child B is empty may lose B in one
        // pass and A in the next.
        while (removed) {
            removed = false;
            // Iterates over a copy because categories are removed from the live list inside the
            // loop.
            for (Category category : new ArrayList<>(shop.getCategories())) {
                if (!category.getItems().isEmpty() || !shop.getChildren(category).isEmpty()) {
                    continue;
                }
                File file = origins.get(category.getIdentifier());
                report.warnKey(file == null ? SHOP : path(file), "import.reasons.nothing-readable",
                        "%name%", category.getIdentifier());
                shop.getCategories().remove(category);
                removed = true;
            }
        }
    }

    /**
     * Recurses into subfolders and keys each .yml file, matched without regard to case, by its
     * relative path with "/" separators. listFiles returns null for a folder it cannot list, and
     * such a folder is skipped.
     */
    private static void collect(File folder, String prefix, Map<String, File> files) {
        File[] listed = folder.listFiles();
        if (listed == null) {
            return;
        }
        for (File file : listed) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + "/", files);
            } else if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".yml")) {
                files.put(prefix + file.getName(), file);
            }
        }
    }

    private Category category(String identifier, ConfigurationSection settings, File file, ImportReport report) {
        // The display name is the first string among item.displayname, item.name, displayname and
        // title. Without one, "&a" plus the humanized identifier is used.
        String displayName = firstString(settings, "item.displayname", "item.name", "displayname", "title");
        Category category = category(identifier,
                displayName == null ? "&a" + StringUtil.humanize(identifier) : color(displayName), Material.CHEST);
        // Without settings the category keeps its defaults, and only the global click mappings
        // apply.
        if (settings == null) {
            category.setClickMappings(clicks(null));
            return category;
        }
        // A section marked display-item is decoration only: it yields no category, so its items
        // are never read.
        if (settings.getBoolean("display-item", false)) {
            report.warnKey(path(file), "import.reasons.decoration-only", "%name%", identifier);
            return null;
        }
        if (settings.isConfigurationSection("item")) {
            decorateButton(category, settings.getConfigurationSection("item"), file, true, report);
        }
        // read() sorts categories by slot; a missing slot gives order 0.
        category.setOrder(settings.getInt("slot", 0));
        category.setEnabled(settings.getBoolean("enable", true));
        category.setClickMappings(clicks(settings.getConfigurationSection("click-mappings")));
        if (settings.getBoolean("close-menu", false) && !settings.getStringList("click-commands").isEmpty()) {
            report.warnKey(path(file), "import.reasons.command-category");
        }
        if (settings.getBoolean("enchanted-variants", false)) {
            report.warnKey(path(file), "import.reasons.enchant-price");
        }
        // A section is hidden when hidden is true or when it is a sub-section; sub-section falls
        // back to the camel-case subSection key. read() unhides linked children again.
        category.setHidden(settings.getBoolean("hidden", false)
                || settings.getBoolean("sub-section", settings.getBoolean("subSection", false)));
        // An ITEM economy becomes an item currency; any other name is mapped through currency().
        if (settings.isString("economy")) {
            String economy = settings.getString("economy");
            String item = itemCurrency(economy, file, report);
            category.setCurrency(item != null ? item : currency(economy, file, report));
        }
        if (settings.getBoolean("dynamic-pricing.enabled", false)) {
            report.warnKey(path(file), "import.reasons.dynamic-pricing");
        }
        // Click commands become open actions on the category, and any settings keys outside
        // SECTION_KEYS are reported.
        clickCommands(category, settings.getStringList("click-commands"), file, report);
        reportUnread(settings, SECTION_KEYS, file, report);
        return category;
    }

    /**
     * Trims and upper-cases both the action and the click, and a missing value becomes "". For
     * example, "buy: left" becomes BUY → LEFT.
     */
    private static Map<String, String> actions(ConfigurationSection section) {
        Map<String, String> actions = new LinkedHashMap<>();
        for (String action : section.getKeys(false)) {
            actions.put(action.trim().toUpperCase(Locale.ENGLISH),
                    section.getString(action, "").trim().toUpperCase(Locale.ENGLISH));
        }
        return actions;
    }

    // maps clicks to actions; a mapping equal to the default layout comes back empty
    private Map<String, String> clicks(ConfigurationSection own) {
        // Per action, the section's own mappings override the global ones before the map is
        // inverted.
        Map<String, String> byAction = new LinkedHashMap<>(clickMappings);
        if (own != null) {
            byAction.putAll(actions(own));
        }
        Map<String, String> byClick = new LinkedHashMap<>();
        // Inverts action→click into click→action. Unknown actions, empty clicks and NONE are
        // dropped, and when two actions name the same click the later one wins. For example, BUY:
        // RIGHT, SELL: LEFT, SELL_ALL: SHIFT_RIGHT gives RIGHT→BUY, LEFT→SELL,
        // SHIFT_RIGHT→SELL_ALL, which differs from the standard layout and is kept.
        for (Map.Entry<String, String> mapping : byAction.entrySet()) {
            String ours = CLICK_ACTIONS.get(mapping.getKey());
            if (ours == null || mapping.getValue().isEmpty() || "NONE".equals(mapping.getValue())) {
                continue;
            }
            byClick.put(mapping.getValue(), ours);
        }
        Map<String, String> standard = new LinkedHashMap<>();
        standard.put("LEFT", "BUY");
        standard.put("RIGHT", "SELL");
        standard.put("SHIFT_RIGHT", "SELL_ALL");
        // Map equality ignores insertion order, so any ordering of LEFT→BUY, RIGHT→SELL,
        // SHIFT_RIGHT→SELL_ALL comes back as an empty map.
        return byClick.equals(standard) ? new LinkedHashMap<>() : byClick;
    }

    /**
     * Runs after fill(), so every item imported into the category gets sellDamaged set. A
     * price-difference other than 1.0 is not carried over and only warned about.
     */
    private void damaged(Category category, ConfigurationSection settings, File file, ImportReport report) {
        if (settings == null || !settings.getBoolean("damaged-items.enabled", false)) {
            return;
        }
        for (ShopItem item : category.getItems()) {
            item.setSellDamaged(true);
        }
        if (settings.getDouble("damaged-items.price-difference", 1.0) != 1.0) {
            report.warnKey(path(file), "import.reasons.durability-price");
        }
    }

    private void priceModifiers(YamlConfiguration config, Shop shop, String where, ImportReport report) {
        if (config == null) {
            return;
        }
        if (config.getBoolean("enable-discounts", false)) {
            groups(config.getConfigurationSection("discounts"), shop, where, report, true);
        }
        if (config.getBoolean("enable-sell-multipliers", false)) {
            groups(config.getConfigurationSection("sell-multipliers"), shop, where, report, false);
        }
    }

    /**
     * Each key is a section name or "all", mapping permission groups to percentages. The
     * permission becomes EconomyShopGUI.discounts.<group> or
     * EconomyShopGUI.sell-multipliers.<group>.
     */
    private void groups(ConfigurationSection listed, Shop shop, String where, ImportReport report, boolean discount) {
        if (listed == null) {
            return;
        }
        for (String section : listed.getKeys(false)) {
            ConfigurationSection groups = listed.getConfigurationSection(section);
            if (groups == null) {
                continue;
            }
            boolean everywhere = "all".equalsIgnoreCase(section);
            Category category = everywhere ? null : categoryNamed(shop, section);
            for (String group : groups.getKeys(false)) {
                double percent = groups.getDouble(group);
                String permission = "EconomyShopGUI." + (discount ? "discounts." : "sell-multipliers.") + group;
                if (everywhere) {
                    // Percentages become factors. A 20 discount gives buy factor 0.8 and sell
                    // factor 1, and a 25 sell multiplier gives buy 1 and sell 1.25. They are
                    // stored as discount_<group> or sell_multiplier_<group>.
                    report.getPriceModifiers().put((discount ? "discount_" : "sell_multiplier_") + group,
                            discount ? new ImportReport.PriceModifier(permission, 1 - percent / 100, 1)
                                    : new ImportReport.PriceModifier(permission, 1, 1 + percent / 100));
                } else if (discount) {
                    // discounts are only imported when they apply to every section
                    report.warnKey(where, "import.reasons.modifier-scope", "%name%", group);
                } else if (category == null) {
                    report.warnKey(where, "import.reasons.target-not-imported", "%name%", group, "%target%", section);
                } else {
                    // A section-specific sell multiplier becomes a boost named <category>_<group>,
                    // limited to that category of this shop; e.g. 25 gives factor 1.25.
                    report.add(new ImportReport.SellBoost(category.getIdentifier() + "_" + group, permission,
                            1 + percent / 100, SHOP, category.getIdentifier(), ""));
                }
            }
        }
    }

    /**
     * Matches case-insensitively, so a multiplier keyed "Blocks" finds the category "blocks".
     */
    private static Category categoryNamed(Shop shop, String name) {
        for (Category category : shop.getCategories()) {
            if (category.getIdentifier().equalsIgnoreCase(name)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Lines are converted by commands() first. A leading "*" there marks a player-run command, and
     * every other line runs from the console.
     */
    private void clickCommands(Category category, List<String> lines, File file, ImportReport report) {
        for (String command : commands(lines, file, report)) {
            category.getOpenActions().add(command.startsWith("*")
                    ? "[COMMAND] player; " + command.substring(1)
                    : "[COMMAND] console; " + command);
        }
    }

    /**
     * A skull texture replaces the icon only when the material resolved to a plain player head
     * without a hook; whitespace is removed from the texture first.
     */
    private void decorateButton(Category category, ConfigurationSection item, File file, boolean unread, ImportReport report) {
        String material = item.getString("material");
        ComplexMaterial icon = material == null ? null : material(material, file, report, true);

        String texture = firstString(item, "skull-texture", "skullowner");
        if (icon != null && texture != null && icon.getHookMaterial() == null
                && icon.getMaterial() == Material.PLAYER_HEAD) {
            icon = head(texture.replaceAll("\\s+", ""));
        }
        button(category, firstString(item, "displayname", "name"), lore(item, "lore"), icon, model(item),
                item.getBoolean("enchantment-glint", false));

        // Only true for a section's own item section; link buttons are decorated with this off, so
        // their keys are not reported.
        if (unread) {
            reportUnread(item, BUTTON_KEYS, file, report);
        }
    }

    private static final Set<String> BUTTON_KEYS = new HashSet<>(Arrays.asList(
            "material", "name", "displayname", "lore", "enchantments", "enchantment-glint",
            "skullowner", "skull-texture", "armorcolor", "stack-size", "nbtdata", "custom-model-data",
            "custommodeldata", "itemflags", "item-flags", "hide-tooltip"));

    /**
     * Lore that is missing or not a list gives a new empty list.
     */
    private static List<String> lore(ConfigurationSection section, String key) {
        return section.isList(key) ? section.getStringList(key) : new ArrayList<>();
    }

    /**
     * The first integer among the three spellings wins. Otherwise a CustomModelData tag in NBTData
     * is used, e.g. "{CustomModelData:12}" gives 12. 0 means none, and callers only apply values
     * above 0.
     */
    private static int model(ConfigurationSection section) {
        for (String key : new String[] {"custom-model-data", "CustomModelData", "customModelData"}) {
            if (section.isInt(key)) {
                return section.getInt(key);
            }
        }
        String nbt = section.getString("NBTData");
        if (nbt != null) {
            Matcher matcher = NBT_MODEL.matcher(nbt);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return 0;
    }

    private static final Pattern NBT_MODEL = Pattern.compile("CustomModelData\\s*:\\s*(\\d+)");

    // "ITEM:material:<MATERIAL> name:<name> id:<id>" becomes an item currency; null when the economy is
    // not an item one, empty when it cannot be read
    private String itemCurrency(String economy, File file, ImportReport report) {
        // Anything not starting with ITEM gives null, so callers fall back to currency().
        if (economy == null || !economy.toUpperCase(Locale.ENGLISH).startsWith("ITEM")) {
            return null;
        }
        // Prefers an explicit material: token. Otherwise the whole string must be ITEM:<material>;
        // e.g. "ITEM:EMERALD" ends up as item:emerald.
        Matcher matcher = Pattern.compile("(?i)material:([A-Za-z0-9_]+)").matcher(economy);
        if (!matcher.find()) {
            matcher = Pattern.compile("(?i)^ITEM:([A-Za-z0-9_]+)$").matcher(economy.trim());
        }
        // find(0) resets the matcher and searches from the start, so whichever pattern was chosen
        // is matched afresh before group(1) is read.
        if (!matcher.find(0)) {
            report.warnKey(path(file), "import.reasons.currency-unavailable", "%currency%", economy);
            return "";
        }
        String material = matcher.group(1).toUpperCase(Locale.ENGLISH);
        String name = token(economy, "name");
        String id = token(economy, "id");
        // Without a name or id the currency is just the material, e.g. item:diamond, and no item
        // currency is registered.
        if (name.isEmpty() && id.isEmpty()) {
            return "item:" + material.toLowerCase(Locale.ENGLISH);
        }
        // The slug comes from id when present, otherwise from name. For example,
        // "ITEM:material:DIAMOND name:&bGem id:gem" registers the slug gem with the coloured name.
        // If a slug was already registered, that first registration is kept.
        String slug = slug(id.isEmpty() ? name : id, material);
        report.getItemCurrencies().putIfAbsent(slug, new ImportReport.ItemCurrency(
                slug, material, name.isEmpty() ? "" : color(name),
                name.isEmpty() ? StringUtil.humanize(id) : color(name)));
        return slug;
    }

    /**
     * Returns the text after key: up to the next word: token or the end, and the key must start
     * the text or follow whitespace. For example, name in "material:STONE name:Big Rock id:rock"
     * gives "Big Rock"; an absent key gives "".
     */
    private static String token(String text, String key) {
        Matcher matcher = Pattern.compile("(?i)(?:^|\\s)" + key + ":(.*?)(?=\\s+[A-Za-z_-]+:|$)").matcher(text.trim());
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Strips & or § colour codes, <...> tags and #rrggbb colours, lower-cases the rest, turns each
     * run of other characters into one underscore, and trims underscores at both ends. For
     * example, "&bBig Gem!" gives big_gem; if nothing is left, item_<material> is used.
     */
    private static String slug(String text, String material) {
        String plain = text.replaceAll("(?i)[&§](#[0-9a-f]{6}|[0-9a-fk-orx])", "")
                .replaceAll("<[^<>]*>", "").replaceAll("(?i)#[0-9a-f]{6}", "")
                .toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return plain.isEmpty() ? "item_" + material.toLowerCase(Locale.ENGLISH) : plain;
    }

    private void fill(Category category, String section, Map<String, ConfigurationSection> entries, File file,
                      Map<String, Placed> paths, Map<String, String> links, ImportReport report) {
        // A null value means the key did not hold a section; it is skipped without a warning.
        for (Map.Entry<String, ConfigurationSection> entry : entries.entrySet()) {
            ConfigurationSection values = entry.getValue();
            if (values == null) {
                continue;
            }
            // An entry with a section string is a link button, not an item. The first button that
            // opens a section decides its parent and look, and later ones are ignored.
            if (values.isString("section")) {
                if (links.putIfAbsent(values.getString("section"), category.getIdentifier()) == null) {
                    linkButtons.put(values.getString("section"), values);
                }
                continue;
            }
            // A null result means the entry was skipped and was not added or placed.
            ShopItem item = guarded(entry.getKey(), file, report, () -> readItem(values, category, file, report));
            if (item != null) {
                add(category, item);
                // Stored as "<section>.<entry key>". Database rows and rotation() look items up by
                // keys of this form.
                paths.put(section + "." + entry.getKey(), new Placed(category.getIdentifier(), item));
            }
        }
    }

    private ShopItem readItem(ConfigurationSection entry, Category category, File file, ImportReport report) {
        String material = entry.getString("material");
        // A missing material is reported through noMaterial, while AIR entries are dropped without
        // a warning.
        if (material == null) {
            noMaterial(entry, file, report);
            return null;
        }
        if ("AIR".equalsIgnoreCase(material)) {
            return null;
        }
        ComplexMaterial matched = material(material, file, report, true);
        if (matched == null) {
            return null;
        }

        // Prices are read before the skip check, and sidePrice may write an economy key into the
        // entry that economy() reads later.
        double buy = sidePrice(entry, "buy", file, report);
        double sell = sidePrice(entry, "sell", file, report);
        List<String> buyCommands = commands(entry.getStringList("buy-commands"), file, report);
        // An item that isZero judges free passes even without prices. Otherwise an entry needs a
        // positive price on some side, or buy commands, to be imported.
        boolean free = isZero(entry, "buy");
        if (!free && buy <= 0 && sell <= 0 && buyCommands.isEmpty()) {
            return null; // nothing to buy or sell
        }

        // stack-size wins over fixed-stack-size, which wins over amount; each defaults to 1.
        int amount = entry.contains("stack-size") ? entry.getInt("stack-size", 1)
                : (entry.contains("fixed-stack-size") ? entry.getInt("fixed-stack-size", 1) : entry.getInt("amount", 1));

        String texture = firstString(entry, "skull-texture", "skullowner");
        // The skull texture replaces the material only for a plain player head without a hook.
        ShopItem item = item(texture != null && matched.getHookMaterial() == null
                        && matched.getMaterial() == Material.PLAYER_HEAD
                ? head(texture.replaceAll("\\s+", "")) : matched, amount, buy, sell);
        item.setFree(free);
        decorate(item, entry);

        if (entry.isString("displayname")) {
            item.setDisplayName(color(entry.getString("displayname")));
        }
        // Display lore comes from displaylore or display-lore, whichever of them is a list first.
        if (displayLore(entry) != null) {
            item.setLore(color(displayLore(entry)));
        }
        if (model(entry) > 0) {
            item.setModelData(model(entry));
        }
        if (entry.isString("spawnertype")) {
            item.setSpawnerType(entry.getString("spawnertype").toUpperCase(Locale.ENGLISH));
        }
        if (entry.getBoolean("enchantment-glint", false)) {
            item.setGlow(true);
        }
        if (entry.isConfigurationSection("armor-trim")) {
            item.setTrimMaterial(entry.getString("armor-trim.type", ""));
            item.setTrimPattern(entry.getString("armor-trim.pattern", ""));
        }
        if (entry.contains("armorcolor")) {
            item.setRgb(rgb(entry.get("armorcolor")));
        }
        if (entry.isString("instrument")) {
            String instrument = entry.getString("instrument").toLowerCase(Locale.ENGLISH);
            // Adds the _goat_horn suffix when it is missing, so "ponder" becomes ponder_goat_horn.
            item.setInstrument(instrument.endsWith("_goat_horn") ? instrument : instrument + "_goat_horn");
        }
        potions(item, entry.getStringList("potiontypes"));
        flags(item, entry);

        // firework, stew, recipe, ominous and component settings are baked into serialized item data
        boolean baked = bake(item, entry, file, report);

        // stack multiplies the amount by 64 with a minimum of 64: amount 2 becomes 128 and amount
        // 0 becomes 64. It runs after item() was built with the earlier amount.
        if (entry.getBoolean("stack", false)) {
            item.setAmount(Math.max(1, amount) * 64);
            report.warnKey(path(file), "import.reasons.stack-amount");
        }
        // The order matters here. commands() may seed a purchase item before received() sets its
        // name and lore, and displayItem seeds one, if still needed, before it swaps the shown
        // material.
        amounts(item, entry, file, report);
        economy(item, entry, category, file, report);
        commands(item, entry, buyCommands, file, report);
        received(item, entry);
        permission(item, entry, category);
        requirements(item, entry, file, report);
        limits(item, entry, file, report);
        if (entry.isConfigurationSection("display-item")) {
            displayItem(item, entry.getConfigurationSection("display-item"), file, report);
        }
        if (entry.getBoolean("dynamic-pricing.enabled", false)) {
            report.warnKey(path(file), "import.reasons.dynamic-pricing");
        }
        if (entry.getBoolean("hidden", false)) {
            report.warnKey(path(file), "import.reasons.sellall-hidden");
        }
        positions(entry, file, report);

        // A fresh copy, so adding BAKED_KEYS never changes the shared static set.
        Set<String> read = new HashSet<>(ENTRY_KEYS);
        if (baked) {
            read.addAll(BAKED_KEYS);
        }
        reportUnread(entry, read, file, report);
        return item;
    }

    /**
     * Checks displaylore, then display-lore. It returns null when neither is a list, which callers
     * take to mean the lore is left unchanged.
     */
    private static List<String> displayLore(ConfigurationSection entry) {
        for (String key : new String[] {"displaylore", "display-lore"}) {
            if (entry.isList(key)) {
                return entry.getStringList(key);
            }
        }
        return null;
    }

    /**
     * A max-buy above 0 caps a single purchase, and a min-sell above 0 is kept. Negative max
     * values, a positive max-sell and a min-buy above 1 are only warned about.
     */
    private void amounts(ShopItem item, ConfigurationSection entry, File file, ImportReport report) {
        int maxBuy = entry.getInt("max-buy", 0);
        int maxSell = entry.getInt("max-sell", 0);
        if (maxBuy > 0) {
            item.setMaxPerPurchase(maxBuy);
        }
        if (maxBuy < 0 || maxSell < 0) {
            report.warnKey(path(file), "import.reasons.one-click");
        }
        if (maxSell > 0) {
            report.warnKey(path(file), "import.reasons.sell-cap");
        }
        if (entry.getInt("min-buy", 0) > 1) {
            report.warnKey(path(file), "import.reasons.min-purchase");
        }
        if (entry.getInt("min-sell", 0) > 0) {
            item.setMinSell(entry.getInt("min-sell"));
        }
    }

    private void displayItem(ShopItem item, ConfigurationSection display, File file, ImportReport report) {
        String raw = display.getString("material");
        ComplexMaterial shown = raw == null ? null : material(raw, file, report, true);
        // keep the bought item before the shown material replaces it
        if (!item.givesSomething()) {
            item.seedPurchaseItem();
        }
        if (shown != null) {
            // The shown material replaces the item's material and its serialized data is cleared,
            // so anything baked earlier no longer applies to the button.
            item.setMaterial(shown);
            item.setItemData("");
        }
        // A name, lore, glint or model data given here overrides what was set from the entry
        // itself.
        String name = firstString(display, "displayname", "name");
        if (name != null) {
            item.setDisplayName(color(name));
        }
        List<String> lore = displayLore(display) != null ? displayLore(display)
                : (display.isList("lore") ? display.getStringList("lore") : null);
        if (lore != null) {
            item.setLore(color(lore));
        }
        if (display.getBoolean("enchantment-glint", false)) {
            item.setGlow(true);
        }
        if (model(display) > 0) {
            item.setModelData(model(display));
        }
    }

    // what the player gets when bought, not how the button looks
    private void received(ShopItem item, ConfigurationSection entry) {
        if (!item.givesSomething() && !entry.isString("displayname") && displayLore(entry) == null) {
            return; // no second identity, nothing to carry
        }
        if (!item.givesSomething()) {
            item.seedPurchaseItem();
        }
        if (item.getPurchaseItems().isEmpty()) {
            return;
        }
        // The received item takes its name and lore from the entry's name and lore keys, while the
        // button uses displayname and displaylore. A missing key clears the name to "" or the lore
        // to an empty list.
        PurchaseItem given = item.getPurchaseItems().get(0);
        given.setDisplayName(entry.isString("name") ? color(entry.getString("name")) : "");
        given.setLore(entry.isList("lore") ? color(entry.getStringList("lore")) : new ArrayList<>());
    }

    private static void potions(ShopItem item, List<String> types) {
        // Exactly one type sets the potion type. Any other count goes through effect(): unknown
        // types are dropped, and an empty list sets an empty effect list.
        if (types.size() == 1) {
            item.setPotionType(potionKey(types.get(0), false, false));
            return;
        }
        // several types become individual effects on one potion
        List<String> effects = new ArrayList<>();
        for (String type : types) {
            String effect = effect(potionKey(type, false, false));
            if (effect != null) {
                effects.add(effect);
            }
        }
        item.setPotionEffects(effects);
    }

    // {potion name, effect, ticks, extended ticks, strong ticks}; an empty tick count means that variant
    // does not exist
    private static final String[][] EFFECTS = {
            {"night_vision", "night_vision", "3600", "9600", ""},
            {"invisibility", "invisibility", "3600", "9600", ""},
            {"leaping", "jump_boost", "3600", "9600", "1800"},
            {"fire_resistance", "fire_resistance", "3600", "9600", ""},
            {"swiftness", "speed", "3600", "9600", "1800"},
            {"slowness", "slowness", "1800", "4800", "400"},
            {"water_breathing", "water_breathing", "3600", "9600", ""},
            {"healing", "instant_health", "1", "", "1"},
            {"harming", "instant_damage", "1", "", "1"},
            {"poison", "poison", "900", "1800", "432"},
            {"regeneration", "regeneration", "900", "1800", "450"},
            {"strength", "strength", "3600", "9600", "1800"},
            {"weakness", "weakness", "1800", "4800", ""},
            {"luck", "luck", "6000", "", ""},
            {"slow_falling", "slow_falling", "1800", "4800", ""},
    };

    // "effect;ticks;amplifier" for a potion key, or null when it is unknown
    static String effect(String key) {
        // For example, long_poison gives poison;1800;0, strong_healing gives instant_health;1;1,
        // and long_healing gives null because that variant's tick count is empty. The amplifier is
        // 1 only for strong variants.
        boolean strong = key.startsWith("strong_");
        boolean extended = key.startsWith("long_");
        String base = key.replaceFirst("^(strong_|long_)", "");
        for (String[] row : EFFECTS) {
            if (row[0].equals(base)) {
                String ticks = strong ? row[4] : (extended ? row[3] : row[2]);
                return ticks.isEmpty() ? null : row[1] + ";" + ticks + ";" + (strong ? 1 : 0);
            }
        }
        return null;
    }

    private static void flags(ShopItem item, ConfigurationSection entry) {
        // the first of these keys that lists anything wins
        for (String key : new String[] {"item-flags", "itemflags", "hide-flags"}) {
            // A single string counts as a one-item list.
            List<String> listed = entry.isList(key) ? entry.getStringList(key)
                    : (entry.isString(key) ? Collections.singletonList(entry.getString(key)) : Collections.emptyList());
            if (listed.isEmpty()) {
                continue;
            }
            List<String> flags = new ArrayList<>();
            for (String flag : listed) {
                String name = flag.trim().toUpperCase(Locale.ENGLISH);
                if ("*".equals(name) || "ALL".equals(name)) {
                    // "*" or "ALL" hides everything
                    item.setFlags(new ArrayList<>(Arrays.asList("HIDE_ATTRIBUTES", "HIDE_ENCHANTS", "HIDE_UNBREAKABLE",
                            "HIDE_DESTROYS", "HIDE_PLACED_ON", "HIDE_DYE", "HIDE_ARMOR_TRIM", "HIDE_ADDITIONAL_TOOLTIP")));
                    return;
                }
                flags.add(name);
            }
            item.setFlags(flags);
            break;
        }
    }

    private void requirements(ShopItem item, ConfigurationSection entry, File file, ImportReport report) {
        int index = 1;
        // Keys are the lower-cased type plus a counter that only advances for accepted lines, e.g.
        // permission_1 then level_2. For example, "PERMISSION::!vip::x::&cVIP only" gives a
        // negated check for vip that messages "&cVIP only" after colouring.
        for (String line : entry.getStringList("requirements")) {
            // type::value, with an optional deny message in the fourth part
            String[] parts = line.split("::", -1);
            String type = parts[0].trim().toUpperCase(Locale.ENGLISH);
            Requirement check = requirement(type, parts.length > 1 ? parts[1].trim() : "", file, report);
            if (check == null) {
                continue;
            }
            if (parts.length > 3 && !parts[3].trim().isEmpty()) {
                check.setDenyActions(Lists.newArrayList("[MESSAGE] " + color(parts[3].trim())));
            }
            item.getRequirements().getChecks().put(type.toLowerCase(Locale.ENGLISH) + "_" + (index++), check);
        }
        // level-requirement becomes a compare check stored under the key level, separate from the
        // numbered requirement lines.
        if (entry.contains("level-requirement")) {
            Requirement check = compare("%player_level%", ">=", String.valueOf(entry.getInt("level-requirement")), report, file);
            item.getRequirements().getChecks().put("level", check);
        }
        // Hiding or swapping an item whose requirements are unmet is not carried over and is only
        // warned about.
        if (entry.getBoolean("if-not-met.hide", false) || entry.isConfigurationSection("if-not-met.placeholder")) {
            report.warnKey(path(file), "import.reasons.requirements-unmet-shown");
        }
    }

    /**
     * An unknown type warns and returns null, so requirements() skips that line.
     */
    private Requirement requirement(String type, String value, File file, ImportReport report) {
        Requirement check = new Requirement();
        switch (type) {
            case "PERMISSION":
                check.setType("permission");
                // A leading "!" negates the check and is removed from the permission node.
                check.setNegate(value.startsWith("!"));
                check.setPermission(value.startsWith("!") ? value.substring(1) : value);
                return check;
            case "REGION":
                check.setType("region");
                check.setRegion(value);
                return check;
            case "LEVEL":
                return compare("%player_level%", ">=", value, report, file);
            case "TIME":
                check.setType("world-time");
                check.setTime(value.replace(" ", ""));
                return check;
            case "PLAYTIME":
                check.setType("playtime");
                check.setPlaytime(value);
                return check;
            case "ITEM":
                return heldItem(value, file, report);
            case "PLACEHOLDER":
                return placeholder(value, file, report);
            default:
                report.warnKey(path(file), "import.reasons.option-unsupported", "%option%", type);
                return null;
        }
    }

    /**
     * The material comes from the material: token. The check looks anywhere in the inventory for
     * that material with the name: token as the name.
     */
    private Requirement heldItem(String value, File file, ImportReport report) {
        String material = token(value, "material");
        ComplexMaterial matched = material.isEmpty() ? null : material(material, file, report, true);
        if (matched == null) {
            report.warnKey(path(file), "import.reasons.entry-empty", "%type%", "ITEM");
            return null;
        }
        // only material and name are checked
        if (value.toLowerCase(Locale.ENGLISH).matches(".*\\b(components|nbtdata|lore):.*")) {
            report.warnKey(path(file), "import.reasons.item-requirement-loose");
        }
        Requirement check = new Requirement();
        check.setType("holding");
        check.setMaterial(Materials.name(matched));
        check.setName(token(value, "name"));
        check.setWholeInventory(true);
        return check;
    }

    /**
     * Operators are tried in this order, and the first one found splits the text; the right side
     * starts two characters after it. For example, "%vault_rank% == vip" becomes an equals check
     * for vip, and "!=" gives the same check negated. "%player_level% >= 10" and "%x% == 5" keep
     * their operator because 10 and 5 are numeric. Text with no operator warns and gives null.
     */
    private Requirement placeholder(String value, File file, ImportReport report) {
        for (String operator : new String[] {">=", "<=", "!=", "=="}) {
            int at = value.indexOf(operator);
            if (at < 0) {
                continue;
            }
            String left = value.substring(0, at).trim();
            String right = value.substring(at + 2).trim();
            // "==" and "!=" against a non-numeric value become a (negated) equality check
            if (operator.contains("=") && operator.length() == 2 && !operator.startsWith(">") && !operator.startsWith("<")
                    && !right.matches("-?\\d+(\\.\\d+)?")) {
                Requirement check = compare(left, "equals", right, report, file);
                check.setNegate("!=".equals(operator));
                return check;
            }
            return compare(left, operator, right, report, file);
        }
        report.warnKey(path(file), "import.reasons.requirement-unreadable", "%value%", value);
        return null;
    }

    /**
     * Every compare check adds a requirements-need-placeholders warning, so each placeholder or
     * level requirement produces one.
     */
    private Requirement compare(String input, String operator, String output, ImportReport report, File file) {
        Requirement check = new Requirement();
        check.setType("compare");
        check.setInput(input);
        check.setOperator(operator);
        check.setOutput(output);
        report.warnKey(path(file), "import.reasons.requirements-need-placeholders");
        return check;
    }

    private boolean bake(ShopItem item, ConfigurationSection entry, File file, ImportReport report) {
        // NBTData is read first, then nbtdata, and "" when neither is present.
        String nbt = entry.getString("NBTData", entry.getString("nbtdata", ""));
        boolean firework = entry.isList("colors");
        boolean stew = entry.isString("stew-effect");
        boolean ominous = entry.contains("ominous-strength");
        boolean recipes = entry.isList("recipes");
        boolean unbreakable = UNBREAKABLE.matcher(nbt).find();
        String components = entry.getString("components", "");

        // For example, "{CustomModelData:5,Unbreakable:1b}" leaves nothing and stays silent, while
        // "{Unbreakable:1b,Damage:3}" leaves Damage:3 and warns.
        if (!nbt.isEmpty() && !NBT_KNOWN.matcher(nbt).replaceAll("").replaceAll("[{}\\s]", "").isEmpty()) {
            report.warnKey(path(file), "import.reasons.nbt-partial");
        }
        // Model data from components is set even when baking is skipped or fails further down.
        Matcher model = MODEL_COMPONENT.matcher(components);
        if (model.find()) {
            item.setModelData(Integer.parseInt(model.group(1)));
        }

        // With nothing to bake the method returns false, so BAKED_KEYS stay unread.
        if (!firework && !stew && !ominous && !recipes && !unbreakable && components.isEmpty()) {
            return false;
        }
        // Building item meta needs a running server and an item whose material resolves to a
        // Bukkit Material.
        if (Bukkit.getServer() == null || item.getMaterial().getMaterial() == null) {
            report.warnKey(path(file), "import.reasons.components-server-only");
            return false;
        }
        try {
            // With components the stack is built from them. If that gives null, a plain stack is
            // used with a warning, so unbreakable, firework, stew, recipe and ominous settings
            // still apply.
            ItemStack stack = components.isEmpty() ? null
                    : fromComponents(item.getMaterial().getMaterial(), components);
            if (!components.isEmpty() && stack == null) {
                report.warnKey(path(file), "import.reasons.item-details-lost");
            }
            if (stack == null) {
                stack = new ItemStack(item.getMaterial().getMaterial());
            }
            ItemMeta meta = stack == null ? null : stack.getItemMeta();
            if (meta == null) {
                return false;
            }
            if (unbreakable) {
                meta.setUnbreakable(true);
            }
            if (firework && meta instanceof FireworkMeta) {
                firework((FireworkMeta) meta, entry);
            }
            if (stew && meta instanceof SuspiciousStewMeta) {
                stew((SuspiciousStewMeta) meta, entry.getString("stew-effect"));
            }
            if (recipes && meta instanceof KnowledgeBookMeta) {
                for (String recipe : entry.getStringList("recipes")) {
                    NamespacedKey key = NamespacedKey.fromString(recipe.trim().toLowerCase(Locale.ENGLISH));
                    if (key != null) {
                        ((KnowledgeBookMeta) meta).addRecipe(key);
                    }
                }
            }
            // ominous-strength is shifted down by one and clamped to 0 to 4; e.g. 3 gives
            // amplifier 2. It is called by reflection, so a meta without setAmplifier is skipped.
            if (ominous) {
                invoke(meta, "setAmplifier", Math.max(0, Math.min(4, entry.getInt("ominous-strength", 1) - 1)));
            }
            stack.setItemMeta(meta);
            // The single finished stack is stored base64-serialized as the item's data.
            item.setItemData(BukkitSerialization.serializeListToBase64(Collections.singletonList(stack)));
            return true;
        } catch (RuntimeException | LinkageError ex) {
            report.warnKey(path(file), "import.reasons.item-unbuildable", "%error%", firstLine(ex.getMessage()));
            return false;
        }
    }

    // builds the stack from a vanilla component string through the server's item factory, when it
    // offers createItemStack(String); null otherwise
    private static ItemStack fromComponents(Material material, String components) {
        // Turns component JSON into item-argument form. For example, DIAMOND_SWORD with
        // {"minecraft:unbreakable":{}} becomes diamond_sword[minecraft:unbreakable={}]. Unquoted
        // keys at the start or after "[" or "," are rewritten the same way.
        String body = components.trim();
        String inner = body.startsWith("{") && body.endsWith("}") ? body.substring(1, body.length() - 1) : body;
        String input = material.name().toLowerCase(Locale.ENGLISH) + "[" + inner
                .replaceAll("\"(minecraft:[a-z_]+)\"\\s*:", "$1=")
                .replaceAll("(?<=[\\[,]|^)\\s*(minecraft:[a-z_]+)\\s*:", "$1=") + "]";
        try {
            // The method is looked up by reflection, so a factory without createItemStack(String),
            // or any parse failure, gives null.
            Object factory = Bukkit.getItemFactory();
            return (ItemStack) factory.getClass().getMethod("createItemStack", String.class).invoke(factory, input);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Calls a one-int method when the object has it. Any reflective failure, including an
     * exception thrown inside the method, is ignored.
     */
    private static void invoke(Object target, String method, int value) {
        try {
            target.getClass().getMethod(method, int.class).invoke(target, value);
        } catch (ReflectiveOperationException ex) {
            // servers without the method simply skip it
        }
    }

    private static void firework(FireworkMeta meta, ConfigurationSection entry) {
        // duration is clamped to a power of 1 to 3.
        meta.setPower(Math.max(1, Math.min(3, entry.getInt("duration", 1))));
        FireworkEffect.Builder builder = FireworkEffect.builder()
                .flicker(entry.getBoolean("flicker", false))
                .trail(entry.getBoolean("trail", false))
                .with(shape(entry.getString("shape", "BALL")));
        // Unknown colour names are skipped, and the effect is added only when at least one colour
        // was valid.
        boolean coloured = false;
        for (String name : entry.getStringList("colors")) {
            DyeColor dye = dye(name);
            if (dye != null) {
                builder.withColor(dye.getFireworkColor());
                coloured = true;
            }
        }
        for (String name : entry.getStringList("fade-colors")) {
            DyeColor dye = dye(name);
            if (dye != null) {
                builder.withFade(dye.getFireworkColor());
            }
        }
        if (coloured) {
            meta.addEffect(builder.build());
        }
    }

    /**
     * An unknown shape name falls back to BALL.
     */
    private static FireworkEffect.Type shape(String name) {
        try {
            return FireworkEffect.Type.valueOf(name.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ex) {
            return FireworkEffect.Type.BALL;
        }
    }

    private static DyeColor dye(String name) {
        try {
            return DyeColor.valueOf(name.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static void stew(SuspiciousStewMeta meta, String effect) {
        // XPotion.of resolves the name, and an unknown name adds nothing. The duration comes from
        // STEW_TICKS, with 160 as the default.
        String name = effect.trim().toUpperCase(Locale.ENGLISH);
        XPotion potion = XPotion.of(name).orElse(null);
        PotionEffect built = potion == null ? null
                : potion.buildPotionEffect(STEW_TICKS.getOrDefault(name, 160), 1);
        if (built != null) {
            meta.addCustomEffect(built, true);
        }
    }

    /**
     * Checks run in order. First, an unsupported plugin prefix gives null with a warning naming
     * the plugin without its colon, e.g. "oraxen:ruby" names oraxen. Next, mmoitem:TYPE.ID becomes
     * mmoitem:TYPE:ID. Finally, hook prefixes are renamed, e.g. "ia:pack:gem" becomes
     * itemsadder:pack:gem. Prefixes are matched without regard to case, and the rest keeps its
     * case.
     */
    private ComplexMaterial material(String raw, File file, ImportReport report, boolean hooks) {
        String lower = raw.toLowerCase(Locale.ENGLISH);
        for (String unsupported : UNSUPPORTED) {
            if (lower.startsWith(unsupported)) {
                report.warnKey(path(file), "import.reasons.items-unsupported", "%source%",
                        unsupported.substring(0, unsupported.length() - 1));
                return null;
            }
        }
        if (lower.startsWith("mmoitem:")) {
            String id = raw.substring("mmoitem:".length());
            int dot = id.indexOf('.');
            return complexMaterial(dot < 0 ? "mmoitem:" + id : "mmoitem:" + id.substring(0, dot) + ":" + id.substring(dot + 1),
                    file, report);
        }
        if (hooks) {
            for (Map.Entry<String, String> prefix : PREFIXES.entrySet()) {
                if (lower.startsWith(prefix.getKey())) {
                    return complexMaterial(prefix.getValue() + raw.substring(prefix.getKey().length()), file, report);
                }
            }
        }
        return complexMaterial(raw, file, report);
    }

    /**
     * Insertion order decides which prefix is tried first.
     */
    private static final Map<String, String> PREFIXES = new LinkedHashMap<>();
    private static final String[] UNSUPPORTED = {"oraxen:", "brewery:", "ecoitems:"};

    static {
        PREFIXES.put("ia:", "itemsadder:");
        PREFIXES.put("hdb:", "hdb:");
        PREFIXES.put("ei:", "executableitem:");
        PREFIXES.put("nexo:", "nexo:");
        PREFIXES.put("sf:", "slimefun:");
        PREFIXES.put("mythicmobs:", "mythicitem:");
        PREFIXES.put("craftengine:", "craftengine:");
    }

    // a plain price, or the first "economy::amount" entry of <side>-prices
    private double sidePrice(ConfigurationSection entry, String side, File file, ImportReport report) {
        // A plain buy or sell key wins over the matching -prices list.
        if (entry.contains(side)) {
            return price(entry, side, file, report);
        }
        List<String> prices = entry.getStringList(side + "-prices.prices");
        if (prices.isEmpty()) {
            return 0;
        }
        // Only the first entry is imported. Several entries warn, with a separate key when
        // require-all (buy) or give-all (sell) asked for all of them.
        if (prices.size() > 1
                && entry.getBoolean(side + "-prices." + ("buy".equals(side) ? "require-all" : "give-all"), false)) {
            report.warnKey(path(file), "import.reasons.all-prices");
        } else if (prices.size() > 1) {
            report.warnKey(path(file), "import.reasons.price-first-kept");
        }
        String first = prices.get(0);
        // lastIndexOf splits "vault::100" into economy vault and amount 100. A negative amount
        // becomes 0, and an unparsable amount gives 0 without a warning.
        int split = first.lastIndexOf("::");
        if (split < 0) {
            report.warnKey(path(file), "import.reasons.price-unreadable", "%price%", first);
            return 0;
        }
        String economy = first.substring(0, split).trim();
        String chosen = entry.getString("economy", "");
        String other = "buy".equals(side) ? "sell" : "buy";
        // An economy already on the entry, including one written by the other side's call, must
        // match; otherwise the price is dropped as mixed currency.
        if (!chosen.isEmpty() && !chosen.equalsIgnoreCase(economy)) {
            report.warnKey(path(file), "import.reasons.currency-mixed");
            return 0;
        }
        // When no economy is set and the other side has its own positive plain price, the economy
        // is not written, so the other side's price is not moved to this currency; a non-vault
        // economy warns. In every other case the economy is written into the entry for economy()
        // to pick up.
        if (chosen.isEmpty() && entry.contains(other) && entry.getDouble(other, -1) > 0) {
            if (!"vault".equalsIgnoreCase(economy)) {
                report.warnKey(path(file), "import.reasons.currency-mixed");
            }
        } else {
            entry.set("economy", economy);
        }
        try {
            return Math.max(0, Double.parseDouble(first.substring(split + 2).trim()));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private void economy(ShopItem item, ConfigurationSection entry, Category category, File file, ImportReport report) {
        // economy wins over ecoType; with neither, no currency is set on the item here.
        String economy = entry.isString("economy") ? entry.getString("economy") : entry.getString("ecoType");
        if (economy != null) {
            String itemCurrency = itemCurrency(economy, file, report);
            item.setCurrency(itemCurrency != null ? itemCurrency : currency(economy, file, report));
        }
    }

    /**
     * giveItem seeds a purchase item only when buy commands exist, so the player receives the item
     * as well as the commands.
     */
    private void commands(ShopItem item, ConfigurationSection entry, List<String> buy, File file, ImportReport report) {
        if (!buy.isEmpty()) {
            item.setPurchaseCommands(buy);
            if (entry.getBoolean("giveItem", false)) {
                item.seedPurchaseItem();
            }
        }
        List<String> sell = commands(entry.getStringList("sell-commands"), file, report);
        if (!sell.isEmpty()) {
            item.setSellCommands(sell);
        }
    }

    /**
     * For example, "20::p:/give %player% diamond %quantity%" drops the 20 delay with a warning and
     * becomes "*give %player% diamond %amount%". o: is handled like p: but also warns, and both
     * the buy and sell price placeholders map to %price%.
     */
    private List<String> commands(List<String> lines, File file, ImportReport report) {
        List<String> converted = new ArrayList<>();
        for (String raw : lines) {
            String line = raw.trim();
            // a leading "<number>::" delay is dropped
            int delay = line.indexOf("::");
            if (delay > 0 && line.substring(0, delay).matches("\\d+")) {
                line = line.substring(delay + 2).trim();
                report.warnKey(path(file), "import.reasons.commands-delayed");
            }
            String prefix = "";
            if (line.startsWith("p:") || line.startsWith("o:")) {
                // "*" marks a command run by the player
                if (line.startsWith("o:")) {
                    report.warnKey(path(file), "import.reasons.commands-op");
                }
                prefix = "*";
                line = line.substring(2).trim();
            }
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            converted.add(prefix + line.replace("%quantity%", "%amount%")
                    .replace("%buyPrice%", "%price%").replace("%sellPrice%", "%price%"));
        }
        return converted;
    }

    /**
     * The permission node is EconomyShopGUI.shop.<category>.item.<permission>, and the check is
     * negated when permission-requirement is false. Its key, permission, cannot collide with
     * numbered requirement keys such as permission_1.
     */
    private void permission(ShopItem item, ConfigurationSection entry, Category category) {
        if (!entry.isString("permission")) {
            return;
        }
        Requirement check = new Requirement();
        check.setType("permission");
        check.setNegate(!entry.getBoolean("permission-requirement", true));
        check.setPermission("EconomyShopGUI.shop." + category.getIdentifier() + ".item." + entry.getString("permission"));
        check.setDenyActions(Lists.newArrayList("[MESSAGE] &cYou cannot buy this."));
        item.getRequirements().getChecks().put("permission", check);
    }

    private void limits(ShopItem item, ConfigurationSection entry, File file, ImportReport report) {
        // Negative limits are clamped to 0.
        if (entry.contains("stock-limit-global")) {
            item.setStock(Math.max(0, entry.getInt("stock-limit-global")));
            if (item.getSellPrice() > 0 && !entry.getBoolean("refill-stock", false)) {
                report.warnKey(path(file), "import.reasons.stock-sale-refill");
            }
        }
        if (entry.contains("stock-limit-player")) {
            item.setPlayerLimit(Math.max(0, entry.getInt("stock-limit-player")));
        }
        if (entry.contains("sell-limit-player")) {
            item.setSellLimit(Math.max(0, entry.getInt("sell-limit-player")));
        }
        if (entry.contains("sell-limit-global")) {
            report.warnKey(path(file), "import.reasons.buyback-cap");
        }

        List<String> rules = new ArrayList<>();
        // Keys are tried in this order. A plain wait such as "1 h" becomes "1h"; otherwise a cron
        // frequency is converted by fromCron. When the rules differ only the first is kept, with a
        // warning; e.g. global "1h" and player "2h" keep 1h.
        for (String key : new String[] {"global", "player", "player-sell", "global-sell"}) {
            String wait = entry.getString("auto-restock-" + key);
            String cron = entry.getString("auto-restock-" + key + "-frequency");
            if (wait != null && !wait.trim().isEmpty()) {
                rules.add(wait.replace(" ", "").toLowerCase(Locale.ENGLISH));
                if (key.startsWith("player")) {
                    report.warnKey(path(file), "import.reasons.player-timer");
                }
            } else if (cron != null && !cron.trim().isEmpty()) {
                String rule = fromCron(cron);
                if (rule == null) {
                    report.warnKey(path(file), "import.reasons.restock-unreadable", "%schedule%", cron);
                } else {
                    rules.add(rule);
                }
            }
        }
        if (rules.isEmpty()) {
            return;
        }
        if (new HashSet<>(rules).size() > 1) {
            report.warnKey(path(file), "import.reasons.refill-clock");
        }
        restock(item, rules.get(0));
    }

    // "<second> <minute> <hour> <day> <month> <weekday>"
    static String fromCron(String cron) {
        String[] parts = cron.trim().split("\\s+");
        if (parts.length < 6 || !parts[1].matches("\\d{1,2}") || !parts[2].matches("\\d{1,2}")) {
            return null;
        }
        String time = String.format(Locale.ENGLISH, "%02d:%02d", Integer.parseInt(parts[2]), Integer.parseInt(parts[1]));
        boolean everyDay = ("?".equals(parts[3]) || "*".equals(parts[3])) && "*".equals(parts[4]);
        if (everyDay && ("*".equals(parts[5]) || "?".equals(parts[5]))) {
            return "daily " + time;
        }
        if (everyDay && parts[5].matches("[A-Za-z]{3}")) {
            return "weekly " + parts[5].toLowerCase(Locale.ENGLISH) + " " + time;
        }
        if (parts[3].matches("\\d{1,2}") && "*".equals(parts[4]) && ("?".equals(parts[5]) || "*".equals(parts[5]))) {
            return "monthly " + parts[3] + " " + time;
        }
        return null;
    }

    /**
     * An unreadable ITEM currency ("") or a name that currency() maps to "" also falls back to
     * money.
     */
    private String currencyOrMoney(String foreign, File file, ImportReport report) {
        if (foreign == null) {
            return "money";
        }
        String item = itemCurrency(foreign, file, report);
        if (item != null) {
            return item.isEmpty() ? "money" : item;
        }
        String mapped = currency(foreign, file, report);
        return mapped.isEmpty() ? "money" : mapped;
    }

    private static boolean isMysql(YamlConfiguration config) {
        return config != null && "mysql".equalsIgnoreCase(config.getString("storage-type", ""));
    }

    private void readDatabase(String folder, YamlConfiguration config, Map<String, Placed> paths, ImportReport report) {
        boolean mysql = isMysql(config);
        // For MySQL, warnings point at config.yml, where the connection details are.
        String where = mysql ? folder + "/config.yml" : folder + "/database.db";
        try (Connection connection = mysql
                ? mysql(config.getString("mysql.host", "localhost"), config.getInt("mysql.port", 3306),
                config.getString("mysql.database", "database"), config.getString("mysql.username", "root"),
                config.getString("mysql.password", ""), config.getBoolean("mysql.pool.useSSL", false))
                : sqlite(file(folder + "/database.db"))) {
            // MySQL tables carry a prefix, ESGUIP_ by default, while SQLite tables use none. Any
            // exception, including a failed connection, becomes one database-unreadable warning.
            readLimits(connection, mysql ? config.getString("mysql.table-prefix", "ESGUIP_") : "", where, paths, report);
        } catch (Exception ex) {
            report.warnKey(where, "import.reasons.database-unreadable", "%database%", mysql ? "MySQL" : "SQLite",
                    "%error%", firstLine(ex.getMessage()));
        }
    }

    /**
     * "12.6" gives 13. Null or unparsable text gives 0, since trim on null also throws a
     * RuntimeException.
     */
    private static int number(String raw) {
        try {
            return (int) Math.round(Double.parseDouble(raw.trim()));
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    void readLimits(Connection connection, String prefix, String where, Map<String, Placed> paths, ImportReport report)
            throws SQLException {
        // the player tables each hold a different side of one counter, so rows are joined by
        // player and item instead of imported as they come
        Map<String, int[]> counted = new LinkedHashMap<>();
        int unplaced = 0;
        // Global stock rows are only imported for stock-limited items, as the remaining amount
        // floored at 0. Rows whose item path was not imported are counted for a single warning.
        String global = table(connection, prefix + "itemstock");
        if (global != null) {
            for (String[] row : rows(connection, global, "item", "amount", "restock")) {
                Placed placed = paths.get(row[0]);
                if (placed == null) {
                    unplaced++;
                    continue;
                }
                if (placed.item.isStockLimited()) {
                    int left = number(row[1]);
                    report.add(new ImportReport.Stock(SHOP, placed.category, placed.item.getIdentifier(), Math.max(0, left)));
                }
            }
        }
        unplaced += players(connection, prefix + "playerstock", paths, counted, 0);
        unplaced += players(connection, prefix + "playerSellLimits", paths, counted, 1);
        // Keys are "<uuid>|<item path>" and the first '|' splits them, which works because a UUID
        // string contains none. Index 0 holds buy usage and index 1 sell usage.
        for (Map.Entry<String, int[]> entry : counted.entrySet()) {
            int split = entry.getKey().indexOf('|');
            Placed placed = paths.get(entry.getKey().substring(split + 1));
            report.add(new ImportReport.Counter(UUID.fromString(entry.getKey().substring(0, split)), SHOP,
                    placed.category, placed.item.getIdentifier(), entry.getValue()[0], entry.getValue()[1]));
        }
        if (unplaced > 0) {
            report.warnKey(where, "import.reasons.unplaced-counters", "%count%", String.valueOf(unplaced));
        }

        // These tables are only counted and warned about; their rows are not imported.
        int sellCaps = count(connection, prefix + "sellLimits");
        if (sellCaps > 0) {
            report.warnKey(where, "import.reasons.global-sell-counters", "%count%", String.valueOf(sellCaps));
        }
        int dynamic = count(connection, prefix + "dynamicStock");
        if (dynamic > 0) {
            report.warnKey(where, "import.reasons.dynamic-pricing-data", "%count%", String.valueOf(dynamic));
        }
        int modifiers = count(connection, prefix + "player_price_modifiers");
        if (modifiers > 0) {
            report.warnKey(where, "import.reasons.player-price-modifiers", "%players%", String.valueOf(modifiers));
        }
    }

    /**
     * Side 0 reads buy limits from playerstock and side 1 sell limits from playerSellLimits. Rows
     * with a bad UUID or for an item whose limit is -1 are skipped. The table stores what is left,
     * so used = limit − remaining: limit 10 with 3 remaining gives 7, and a remainder above the
     * limit gives 0 and stores nothing.
     */
    private int players(Connection connection, String wanted, Map<String, Placed> paths, Map<String, int[]> counted,
                        int side) throws SQLException {
        String table = table(connection, wanted);
        if (table == null) {
            return 0;
        }
        int unplaced = 0;
        for (String[] row : rows(connection, table, "item", "uuid", "amount")) {
            Placed placed = paths.get(row[0]);
            if (placed == null) {
                unplaced++;
                continue;
            }
            UUID player;
            try {
                player = UUID.fromString(row[1]);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            int limit = side == 0 ? placed.item.getPlayerLimit() : placed.item.getSellLimit();
            if (limit == -1) {
                continue;
            }
            int used = Math.max(0, limit - Math.max(0, number(row[2])));
            if (used > 0) {
                counted.computeIfAbsent(player + "|" + row[0], key -> new int[2])[side] = used;
            }
        }
        return unplaced;
    }

    // table and column names are quoted for the connection's dialect
    private static List<String[]> rows(Connection connection, String table, String... columns) throws SQLException {
        // Values are read as strings in the order of the given columns, so callers index each row
        // by column position.
        List<String[]> rows = new ArrayList<>();
        StringBuilder select = new StringBuilder("SELECT ");
        for (int index = 0; index < columns.length; index++) {
            select.append(index == 0 ? "" : ", ").append(quote(connection, columns[index]));
        }
        try (PreparedStatement statement = connection.prepareStatement(
                select.append(" FROM ").append(quote(connection, table)).toString());
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                String[] row = new String[columns.length];
                for (int index = 0; index < columns.length; index++) {
                    row[index] = result.getString(index + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Row count of the table, or 0 when table(...) gives null.
     */
    private static int count(Connection connection, String wanted) throws SQLException {
        String table = table(connection, wanted);
        if (table == null) {
            return 0;
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + quote(connection, table));
             ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getInt(1) : 0;
        }
    }

    private void readTransactions(File database, Map<String, Placed> paths, ImportReport report) {
        String where = path(database);
        try (Connection connection = sqlite(database)) {
            readTransactions(connection, where, paths, report);
        } catch (Exception ex) {
            report.warnKey(where, "import.reasons.database-unreadable", "%database%", "SQLite", "%error%",
                    firstLine(ex.getMessage()));
        }
    }

    void readTransactions(Connection connection, String where, java.util.Map<String, Placed> paths, ImportReport report)
            throws SQLException {
        List<String> tables = new ArrayList<>();
        // Only tables named SINGLE_ITEM_TRANSACTIONS_ or MULTIPLE_ITEM_TRANSACTIONS_ followed by
        // two numbers are read, in any letter case.
        try (ResultSet result = connection.getMetaData().getTables(null, null, null, new String[] {"TABLE"})) {
            while (result.next()) {
                String name = result.getString("TABLE_NAME");
                if (name.toUpperCase(Locale.ENGLISH).matches("(SINGLE|MULTIPLE)_ITEM_TRANSACTIONS_\\d+_\\d+")) {
                    tables.add(name);
                }
            }
        }
        // Shared across all tables, so each UUID's name is looked up once.
        Map<String, String> names = new HashMap<>();
        int unplaced = 0;
        for (String table : tables) {
            boolean single = table.toUpperCase(Locale.ENGLISH).startsWith("SINGLE");
            // SINGLE tables hold one item path per row, while MULTIPLE tables hold a JSON array
            // under items.
            for (String[] row : rows(connection, table, "date", "uuid", single ? "item" : "items", "prices", "amount", "action")) {
                unplaced += transaction(row, single, names, paths, report);
            }
        }
        if (unplaced > 0) {
            report.warnKey(where, "import.reasons.unplaced-history", "%count%", String.valueOf(unplaced));
        }
    }

    private int transaction(String[] row, boolean single, Map<String, String> names, Map<String, Placed> paths,
                            ImportReport report) {
        // a MULTIPLE row covers several items; its total is split by each item's value
        Map<String, Integer> items = new LinkedHashMap<>();
        if (single) {
            items.put(row[2], number(row[4]));
        } else {
            for (JsonElement element : parseArray(row[2])) {
                JsonObject object = element.getAsJsonObject();
                items.put(object.get("itemPath").getAsString(), object.get("amount").getAsInt());
            }
        }
        // Only the first economy in prices is used. Empty or malformed JSON gives economy "" and a
        // total of 0.
        JsonObject prices = parseObject(row[3]);
        String economy = prices.entrySet().isEmpty() ? "" : prices.entrySet().iterator().next().getKey();
        double total = prices.entrySet().isEmpty() ? 0 : prices.entrySet().iterator().next().getValue().getAsDouble();
        TransactionKind kind = "BUY".equalsIgnoreCase(row[5]) ? TransactionKind.BUY : TransactionKind.SELL;
        // The weight sums amount × unit price over the imported items, and each item's share of
        // the row total is its own part of that weight. For example, 2 of A at unit 10 plus 1 of B
        // at unit 10 (price 40 for 4) with a total of 60 give A 40 and B 20. The 0.000001 floor
        // keeps free items in the split, so an all-free row splits by amount.
        double weight = 0;
        for (Map.Entry<String, Integer> item : items.entrySet()) {
            Placed placed = paths.get(item.getKey());
            if (placed != null) {
                weight += item.getValue() * Math.max(unit(placed.item, kind), 0.000001);
            }
        }
        int unplaced = 0;
        for (Map.Entry<String, Integer> item : items.entrySet()) {
            Placed placed = paths.get(item.getKey());
            if (placed == null) {
                unplaced++;
                continue;
            }
            double share = weight <= 0 ? 0
                    : item.getValue() * Math.max(unit(placed.item, kind), 0.000001) / weight;
            Transaction transaction = new Transaction();
            // Amount counts purchases: the item count divided by the item's stack amount, at least
            // 1; e.g. 64 items of a 16-stack give 4.
            int count = Math.max(1, item.getValue());
            transaction.setLock(new Object());
            transaction.setPlayerUuid(row[1]);
            transaction.setPlayerName(name(row[1], names));
            transaction.setShop(SHOP);
            transaction.setItem(placed.item.getMaterial().getMaterial() != null
                    ? placed.item.getMaterial().getMaterial().name() : Materials.name(placed.item.getMaterial()));
            transaction.setItemData("");
            transaction.setKind(kind.name());
            transaction.setItemCount(count);
            transaction.setAmount(Math.max(1, count / Math.max(1, placed.item.getAmount())));
            transaction.setPrice(total * share);
            transaction.setCurrency(currencyOf(economy, placed.item));
            // The date column is parsed as a number and truncated to a long.
            transaction.setTimestamp((long) Double.parseDouble(row[0]));
            report.add(transaction);
        }
        return unplaced;
    }

    /**
     * Price of a single item on the transaction's side; e.g. a sell price of 40 for amount 4 gives
     * 10.
     */
    private static double unit(ShopItem item, TransactionKind kind) {
        double price = kind == TransactionKind.BUY ? item.getBuyPrice() : item.getSellPrice();
        return price / Math.max(1, item.getAmount());
    }

    /**
     * The item's own currency wins. Otherwise known economy names map to local currencies, and
     * unknown ones pass through lower-cased.
     */
    private String currencyOf(String economy, ShopItem item) {
        if (!item.getCurrency().isEmpty()) {
            return item.getCurrency();
        }
        String key = economy.toLowerCase(Locale.ENGLISH);
        if (key.isEmpty() || "vault".equals(key) || "vaultunlocked".equals(key)) {
            return "money";
        }
        if ("player_points".equals(key)) {
            return "points";
        }
        if ("levels".equals(key)) {
            return "levels";
        }
        if ("exp".equals(key)) {
            return "experience";
        }
        if ("voting_plugin".equals(key)) {
            return "votepoints";
        }
        return key;
    }

    /**
     * An invalid UUID or a player whose name is unknown gives "", and the result is cached either
     * way.
     */
    private static String name(String uuid, Map<String, String> names) {
        return names.computeIfAbsent(uuid, key -> {
            try {
                String name = Bukkit.getOfflinePlayer(UUID.fromString(key)).getName();
                return name == null ? "" : name;
            } catch (RuntimeException ex) {
                return "";
            }
        });
    }

    /**
     * Malformed JSON gives an empty array, so a bad MULTIPLE row adds no transactions.
     */
    private static JsonArray parseArray(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonArray();
        } catch (RuntimeException ex) {
            return new JsonArray();
        }
    }

    private static JsonObject parseObject(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    /**
     * Returns the first key that holds a string, skipping keys of other types; a null section or
     * no match gives null.
     */
    private static String firstString(ConfigurationSection section, String... keys) {
        if (section == null) {
            return null;
        }
        for (String key : keys) {
            if (section.isString(key)) {
                return section.getString(key);
            }
        }
        return null;
    }

    /**
     * Ties an imported item to its category identifier. Values are stored per config path so
     * database and history rows can find their target.
     */
    @AllArgsConstructor
    static final class Placed {
        private final String category;
        private final ShopItem item;
    }
}
