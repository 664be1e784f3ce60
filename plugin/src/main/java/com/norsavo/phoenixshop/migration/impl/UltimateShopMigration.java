package com.norsavo.phoenixshop.migration.impl;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.ItemDefinition;
import com.norsavo.phoenixshop.managers.shop.PurchaseItem;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirements;
import com.norsavo.phoenixshop.migration.ImportReport;
import com.norsavo.phoenixshop.util.Materials;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Migration for the source plugin whose data sits under FOLDER; file(), load(), path(), guarded()
 * and the item and category builders called here are inherited helpers.
 */
public class UltimateShopMigration extends FileMigration {
    /**
     * Name of the source plugin's folder, also returned as the plugin name and as the only
     * conflicting plugin.
     */
    private static final String FOLDER = "UltimateShop";
    /**
     * Identifier of the single shop that every category joins, also written into the stock and
     * counter records.
     */
    static final String SHOP = "ultimateshop";

    /**
     * Tried in order by firstKey, so an earlier alias wins when several are present.
     */
    private static final String[] MATERIAL_KEYS = { "display-item.material", "item.material", "material" };
    private static final String[] AMOUNT_KEYS = { "display-item.amount", "item.amount", "amount" };
    private static final String[] NAME_KEYS = { "display-name", "item.name", "name" };
    /**
     * For example, an entry with both buy-price and buy takes its price from buy-price; a nested
     * buy section is skipped by firstKey.
     */
    private static final String[] BUY_KEYS = { "buy-prices.price", "buy-price", "buy.price", "buy" };
    private static final String[] SELL_KEYS = { "sell-prices.price", "sell-price", "sell.price", "sell" };
    // any of these makes a price without an amount a paid one
    private static final String[] PAID_KEYS = { "material", "item", "hook-plugin", "hook-item", "match-item",
            "match-placeholder", "economy-plugin", "economy-type", "take-actions" };

    // keys read elsewhere in an entry - everything else is what we could not import
    private static final Set<String> ENTRY_KEYS = new HashSet<>(Arrays.asList(
            "display-item", "item", "material", "amount",
            "name", "slot", "display-name",
            "buy-prices", "buy-price", "buy",
            "sell-prices", "sell-price", "sell",
            "prices", "products", "price-mode", "product-mode",
            "buy-limits", "sell-limits", "limits",
            "buy-times-reset-mode", "buy-times-reset-time",
            "sell-times-reset-mode", "sell-times-reset-time",
            "add-lore", "buy-actions", "sell-actions", "conditions",
            // names the shared limit group, read when that group is loaded
            "shared-use-times"));
    /**
     * Keys of a product section that fromDisplay and fromProduct understand; any other key is
     * reported as unread.
     */
    private static final Set<String> PRODUCT_KEYS = new HashSet<>(Arrays.asList(
            "material", "amount", "name", "lore",
            "enchants", "custom-model-data", "hook-plugin", "hook-item",
            "placeholder", "start-apply", "end-apply",
            "flags", "glow", "give-actions",
            // item-stack extras Phoenix mirrors or migrates
            "skull", "color", "patterns", "spawner", "base-effect",
            "effects", "stored-enchants", "item-name", "item-model", "tooltip-style", "trim",
            "give-item", "match-item"));
    /**
     * Keys a chosen price section may hold without being reported as unread.
     */
    private static final Set<String> PRICE_KEYS = new HashSet<>(Arrays.asList(
            "economy-plugin", "economy-type", "amount", "placeholder",
            "start-apply", "end-apply", "material", "hook-plugin", "hook-item",
            "match-item", "match-placeholder", "take-actions", "give-actions",
            "custom-type"));
    /**
     * Keys a shared use-times group file may hold; others are reported against that group file.
     */
    private static final Set<String> SHARED_KEYS = new HashSet<>(Arrays.asList(
            "buy-limits", "sell-limits", "limits",
            "buy-times-reset-mode", "buy-times-reset-time",
            "sell-times-reset-mode", "sell-times-reset-time"));
    // economies whose prices can be added up
    private static final Set<String> SUMMABLE_ECONOMIES =
            new HashSet<>(Arrays.asList("vault", "playerpoints", "coinsengine", "excellenteconomy"));
    /**
     * Maps a lower-cased hook-plugin value to the namespace written before hook-item in the
     * imported material string; a plugin missing here makes the product unsupported.
     */
    private static final Map<String, String> HOOKS = new HashMap<>();

    static {
        HOOKS.put("itemsadder", "itemsadder");
        HOOKS.put("nexo", "nexo");
        HOOKS.put("mmoitems", "mmoitem");
        HOOKS.put("mythicmobs", "mythicitem");
        HOOKS.put("craftengine", "craftengine");
        HOOKS.put("executableitems", "executableitem");
        HOOKS.put("headdatabase", "hdb");
        HOOKS.put("slimefun", "slimefun");
    }

    /**
     * Group 1 is the language key, taken up to the first closing brace.
     */
    private static final Pattern LANG = Pattern.compile("\\{lang:([^}]+)}");
    /**
     * Group 1 is the cron text between the quotes, handed to the cron converter in rule().
     */
    private static final Pattern CRON = Pattern.compile("\\{cron_\"([^\"]+)\"}");

    /**
     * Replaced at the start of each read(); starts empty, so resolve() leaves placeholders
     * humanized until then.
     */
    private Map<String, String> lang = new HashMap<>();
    /**
     * Null when config.yml is missing or fails to load; custom-type prices, default reset settings
     * and database settings all treat null as absent.
     */
    private YamlConfiguration config;
    /**
     * Caches each group name's file, including null for a missing file, so the missing-group
     * warning is written only on the first lookup in a run.
     */
    private final Map<String, YamlConfiguration> sharedGroups = new HashMap<>();
    /**
     * Keyed by shop file name and entry key, as "food|apple", which is exactly how use-time rows
     * name a product; the lookup is case-sensitive.
     */
    private final Map<String, ShopItem> products = new HashMap<>();

    public UltimateShopMigration(File pluginsFolder) {
        super(pluginsFolder);
    }

    @Override
    public String getPricing() {
        return "free";
    }

    @Override
    public boolean isDatabaseMigrated() {
        // use times are imported from the database too
        return true;
    }

    @Override
    public List<String> getFiles() {
        return Arrays.asList(
                FOLDER + "/shops/*.yml",
                FOLDER + "/menus/main.yml",
                FOLDER + "/languages/*.yml",
                FOLDER + "/datas/*.yml"
        );
    }

    @Override
    public String getIcon() {
        // ICON is the constant at the end of the class.
        return ICON;
    }

    @Override
    public String getPluginName() {
        return FOLDER;
    }

    @Override
    public List<String> getConflictingPlugins() {
        return Arrays.asList(FOLDER);
    }

    /**
     * Only the shops folder decides availability; read() tolerates a missing main menu, config.yml
     * or languages folder.
     */
    @Override
    public boolean isAvailable() {
        return file(FOLDER + "/shops").isDirectory();
    }

    @Override
    public ImportReport read() {
        ImportReport report = new ImportReport(getPluginName());

        File folder = file(FOLDER + "/shops");
        // listFiles returns null when the folder is not a directory or cannot be listed, which the
        // next check treats like an empty folder.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        if (files == null || files.length == 0) {
            report.warnKey(path(folder), "import.reasons.no-shop-data");
            return report;
        }
        // Case-insensitive name order fixes the order of reading; List.sort is stable, so
        // categories that end with equal order values keep this file-name order after the later
        // sort.
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));

        // Reloading lang and clearing both caches lets a second read() on the same instance start
        // fresh instead of reusing the previous run's items.
        lang = readLang(report);
        sharedGroups.clear();
        products.clear();
        File configFile = file(FOLDER + "/config.yml");
        config = configFile.isFile() ? load(configFile, report) : null;

        File mainFile = file(FOLDER + "/menus/main.yml");
        YamlConfiguration main = mainFile.isFile() ? load(mainFile, report) : null;
        // Keyed by the lower-cased shop each button opens; with no main menu the map is empty, so
        // every category ends up hidden.
        Map<String, Button> buttons = buttons(main, "main", mainFile);
        // the main menu's title names the shop
        String title = main == null ? null : resolve(main.getString("title"));
        // A missing or unreadable title falls back to "&aShop".
        Shop shop = shop(SHOP, readable(title) ? color(title) : "&aShop");

        // shops that link to further shops through their own buttons
        Map<String, List<String>> pages = new LinkedHashMap<>();
        shop.setOpenCommand("shop");

        for (File file : files) {
            // The main-menu button is looked up by the lower-cased name fileName returns, the same
            // form the button map is keyed by.
            Category category = readShop(file, buttons.get(fileName(file).toLowerCase(Locale.ENGLISH)), pages, report);
            if (category != null) shop.getCategories().add(category);
        }

        // Runs only after every file is read, because a button may point to a shop file that sorts
        // later.
        mergePages(shop, pages, buttons);
        // useTimes maps items to the categories present at this point, so it runs after pages are
        // merged away.
        useTimes(shop, report);

        // A run that produced no category returns just the warnings, without an empty shop.
        if (shop.getCategories().isEmpty()) return report;
        shop.getCategories().sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        report.add(shop);
        return report;
    }

    private Map<String, String> readLang(ImportReport report) {
        Map<String, String> lang = new HashMap<>();
        File[] files = file(FOLDER + "/languages")
                .listFiles((dir, name) -> name.toLowerCase(Locale.ENGLISH).endsWith(".yml"));
        if (files == null) return lang;
        // en_US.yml is read first, so its entries take precedence
        Arrays.sort(files, (a, b) -> Boolean.compare(!a.getName().equalsIgnoreCase("en_US.yml"),
                !b.getName().equalsIgnoreCase("en_US.yml")));
        for (File file : files) {
            YamlConfiguration yaml = load(file, report);
            ConfigurationSection override = yaml == null ? null : yaml.getConfigurationSection("override-lang");
            if (override == null) continue;
            // Deep keys come back as dotted paths such as a.b, which is the form {lang:a.b} uses;
            // isString skips the section nodes themselves.
            for (String key : override.getKeys(true)) {
                // putIfAbsent keeps the first file's text: a key in both en_US.yml and another
                // file keeps the en_US.yml value, while a key only in the other file still gets
                // its value.
                if (override.isString(key)) lang.putIfAbsent(key, override.getString(key));
            }
        }
        return lang;
    }

    // replaces {lang:<key>} placeholders, humanizing keys without a translation
    static String resolve(String text, Map<String, String> lang) {
        if (text == null) return null;
        Matcher matcher = LANG.matcher(text);
        // StringBuffer is the type appendReplacement accepts on Java versions before 9.
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            String value = lang.get(matcher.group(1));
            // quoteReplacement stops a $ or backslash in the translated text from being read as a
            // group reference.
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(
                    value == null ? StringUtil.humanize(matcher.group(1)) : value));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    private String resolve(String text) {
        return resolve(text, lang);
    }

    /**
     * Callers pass getStringList results, which Bukkit returns as an empty list rather than null
     * for a missing key.
     */
    private List<String> resolve(List<String> lines) {
        List<String> resolved = new ArrayList<>(lines.size());
        for (String line : lines) resolved.add(resolve(line));
        return resolved;
    }

    /**
     * Only buttons whose actions open another shop are kept; putIfAbsent means the first button
     * for a given shop wins, in the menu's key order.
     */
    private Map<String, Button> buttons(ConfigurationSection menu, String from, File file) {
        Map<String, Button> found = new LinkedHashMap<>();
        if (menu == null || !menu.isConfigurationSection("buttons")) return found;
        // A menu without a layout gives an empty list, so every button gets slot 0.
        List<String> layout = menu.getStringList("layout");
        ConfigurationSection buttons = menu.getConfigurationSection("buttons");
        for (String key : buttons.getKeys(false)) {
            ConfigurationSection button = buttons.getConfigurationSection(key);
            String target = button == null ? null : target(button);
            if (target != null) {
                found.putIfAbsent(target.toLowerCase(Locale.ENGLISH),
                        new Button(button, position(layout, key), file));
            }
        }
        return found;
    }

    /**
     * Returns the shop named by the first shop_menu action that has a string shop value, or null
     * when the button opens no shop.
     */
    private static String target(ConfigurationSection button) {
        ConfigurationSection actions = button.getConfigurationSection("actions");
        if (actions == null) return null;
        for (String key : actions.getKeys(false)) {
            if ("shop_menu".equalsIgnoreCase(actions.getString(key + ".type"))
                    && actions.isString(key + ".shop")) {
                return actions.getString(key + ".shop");
            }
        }
        return null;
    }

    /**
     * The slot is row times nine plus column: key B in row index 1 at column 2 gives 9 + 2 = 11.
     * Only single-character keys are placed, in the first row that contains them; everything else
     * gets 0.
     */
    private static int position(List<String> layout, String key) {
        for (int row = 0; row < layout.size(); row++) {
            int column = layout.get(row).indexOf(key);
            if (column >= 0 && key.length() == 1) return row * 9 + column;
        }
        return 0;
    }

    private Category readShop(File file, Button button, Map<String, List<String>> pages,
                              ImportReport report) {
        YamlConfiguration yaml = load(file, report);
        if (yaml == null) return null;

        ConfigurationSection entries = entriesOf(yaml);
        ConfigurationSection general = yaml.getConfigurationSection("general-configs");
        String identifier = fileName(file);
        // An empty or non-string shop-name gives null, so nameOr falls back to the file's
        // identifier.
        String shopName = yaml.isString("settings.shop-name") && !yaml.getString("settings.shop-name").isEmpty() ?
                resolve(yaml.getString("settings.shop-name")) : null;
        Category category = category(identifier, nameOr(shopName, identifier), Material.CHEST);

        for (String key : entries.getKeys(false)) {
            ConfigurationSection entry = entries.getConfigurationSection(key);
            // When entriesOf returned the whole file, its settings, general-configs and buttons
            // sections are not items.
            if (entry == null
                    || (entries == yaml && ("settings".equals(key) || "general-configs".equals(key) || "buttons".equals(key)))) continue;
            // readItem is passed to the inherited guarded helper together with the entry key and
            // file.
            ShopItem item = guarded(key, file, report, () -> readItem(entry, general, file, report));
            if (item != null) {
                add(category, item, givesItem(entry));
                // Stored under the file name and entry key so useTimes can find this item from a
                // data row.
                products.put(identifier + "|" + key, item);
                // Runs after the item is priced, because it acts only on items with a positive
                // sell price.
                sellSide(item, entry, file, report);
            }
        }

        layout(yaml, entries, report);

        // record which shops this shop's buttons open
        for (Button next : buttons(yaml, identifier, file).values()) {
            String target = target(next.section);
            pages.computeIfAbsent(identifier.toLowerCase(Locale.ENGLISH), key -> new ArrayList<>())
                    .add(target.toLowerCase(Locale.ENGLISH));
        }

        // A shop with no items is still kept when its buttons link to pages, since mergePages may
        // fill it from them.
        if (category.getItems().isEmpty() && !pages.containsKey(identifier.toLowerCase(Locale.ENGLISH))) {
            report.warnKey(path(file), "import.reasons.nothing-readable", "%name%", identifier);
            return null;
        }

        // a shop without a button in the main menu is hidden
        if (button == null) {
            category.setHidden(true);
        } else {
            decorateCategory(category, button, report);
        }

        // Runs for both hidden and visible categories, after the empty-shop check.
        settings(category, yaml, general, file, report);
        rotating(yaml, file, report);
        return category;
    }

    private void decorateCategory(Category category, Button button, ImportReport report) {
        ConfigurationSection stack = button.section.getConfigurationSection("display-item");
        // The main-menu slot becomes the sort key, so the main menu's layout sets category order.
        category.setOrder(button.slot);
        if (stack != null) {
            ComplexMaterial icon = material(stack, button.file, report);
            button(category, resolve(stack.getString("name")), resolve(stack.getStringList("lore")),
                    icon, stack.getInt("custom-model-data", 0), stack.getBoolean("glow", false));
        }
    }

    /**
     * Menu-level conditions become category conditions; general-configs keys outside the listed
     * set are reported as unread, since those listed are consumed per item elsewhere.
     */
    private void settings(Category category, YamlConfiguration yaml, ConfigurationSection general,
                          File file, ImportReport report) {
        conditions(category.getConditions(),
                yaml.getConfigurationSection("settings.menu-settings.conditions"), file, report);
        if (general != null) reportUnread(general, new HashSet<>(Arrays.asList(
                "buy-prices", "sell-prices", "prices", "buy-limits", "sell-limits", "limits",
                "buy-times-reset-mode", "buy-times-reset-time",
                "sell-times-reset-mode", "sell-times-reset-time",
                "conditions", "price-mode", "product-mode")), file, report);
    }

    /**
     * Reads the shop's menu file as raw UTF-8 text and warns when "{random" appears anywhere in
     * it; an I/O failure becomes an unreadable warning instead of stopping the shop.
     */
    private void rotating(YamlConfiguration yaml, File file, ImportReport report) {
        String menu = yaml.getString("settings.menu");
        if (menu == null) return;
        File menuFile = file(FOLDER + "/menus/" + menu + ".yml");
        try {
            if (menuFile.isFile() && new String(Files.readAllBytes(menuFile.toPath()),
                    StandardCharsets.UTF_8).contains("{random")) {
                report.warnKey(path(file), "import.reasons.rotation-not-read");
            }
        } catch (IOException exception) {
            report.warnKey(path(file), "import.reasons.unreadable", "%error%", exception.getMessage());
        }
    }

    // warns when the shop's menu layout places items by their single-character keys
    private void layout(YamlConfiguration yaml, ConfigurationSection entries, ImportReport report) {
        String menu = yaml.getString("settings.menu");
        File menuFile = menu == null ? null : file(FOLDER + "/menus/" + menu + ".yml");
        if (menuFile == null || !menuFile.isFile()) return;
        YamlConfiguration loaded = load(menuFile, report);
        if (loaded == null) return;
        for (String row : loaded.getStringList("layout")) {
            for (String key : entries.getKeys(false)) {
                if (key.length() == 1 && row.contains(key)) {
                    report.warnKey(getPluginName(), "import.reasons.positions");
                    return;
                }
            }
        }
    }

    /**
     * For example, if shop food has a button opening food2 and the main menu has no button for
     * food2, food2's items are added to food and food2 is removed. A page that is its own source,
     * or that the main menu opens directly, stays a separate category.
     */
    private void mergePages(Shop shop, Map<String, List<String>> pages, Map<String, Button> buttons) {
        for (Map.Entry<String, List<String>> chain : pages.entrySet()) {
            Category from = shop.getCategory(chain.getKey());
            for (String target : chain.getValue()) {
                Category page = shop.getCategory(target);
                // a page reached by a button of its own is a shop of its own
                if (from == null || page == null || page == from || buttons.containsKey(target)) continue;
                for (ShopItem item : page.getItems()) add(from, item);
                shop.getCategories().remove(page);
            }
        }
    }

    /**
     * Entries live under items, else under shop, else at the top level of the file.
     */
    private ConfigurationSection entriesOf(YamlConfiguration yaml) {
        if (yaml.isConfigurationSection("items")) return yaml.getConfigurationSection("items");
        return yaml.isConfigurationSection("shop") ? yaml.getConfigurationSection("shop") : yaml;
    }

    /**
     * Chooses one of three layouts, then applies name and lore overrides, both price sides,
     * actions, conditions, limits and the unread-key report, in that order.
     */
    private ShopItem readItem(ConfigurationSection entry, ConfigurationSection general, File file,
                              ImportReport report) {
        ConfigurationSection product = first(entry, "products", file, report);
        ConfigurationSection display = entry.getConfigurationSection("display-item");

        // A display-item section wins over products, and products win over flat keys.
        ShopItem item = display != null ? fromDisplay(entry, display, product, file, report)
                : product != null ? fromProduct(product, file, report) : fromFlat(entry, file, report);
        if (item == null) return null;

        String nameKey = firstKey(entry, NAME_KEYS);
        // An entry-level name overrides any name the display or product stack set.
        if (nameKey != null) item.setDisplayName(color(resolve(entry.getString(nameKey))));
        if (entry.isList("add-lore")) {
            List<String> lore = new ArrayList<>(item.getLore());
            for (String line : resolve(entry.getStringList("add-lore"))) {
                // The buy and sell price tokens are rewritten to the placeholder form the imported
                // lore uses, for example "{buy-price}" becomes "%buy_price%".
                lore.add(color(line.replace("{buy-price}", "%buy_price%")
                        .replace("{sell-price}", "%sell_price%")));
            }
            item.setLore(lore);
        }

        item.setBuyPrice(priceOf(entry, general, "buy", BUY_KEYS, item, file, report));
        // a `buy-price: 0` item is free, not one that cannot be bought
        item.setFree(buysFree(entry, general));
        // an item has one currency: the buy side's is kept when both are priced
        String bought = item.getCurrency();
        item.setSellPrice(priceOf(entry, general, "sell", SELL_KEYS, item, file, report));
        // For example, buy 10 in the default currency and sell 5 priced in exp: the sell side sets
        // "experience", the sides differ, so a warning is written and the buy currency is
        // restored. When the buy price is 0, the sell side's currency is kept.
        if (item.getBuyPrice() > 0 && !bought.equals(item.getCurrency())) {
            if (item.getSellPrice() > 0) report.warnKey(path(file), "import.reasons.currency-mixed");
            item.setCurrency(bought);
        }

        // commands() starts from the existing lists, so give-actions added while building the
        // product are kept.
        actions(item, entry, file, report);
        conditions(item.getRequirements(), entry.getConfigurationSection("conditions"), file, report);
        // Checks are keyed by type and condition key, so a general condition with the same key as
        // an entry condition replaces it.
        if (general != null) conditions(item.getRequirements(),
                general.getConfigurationSection("conditions"), file, report);
        limits(item, entry, general, file, report);
        positions(entry, file, report);
        reportUnread(entry, ENTRY_KEYS, file, report);
        return item;
    }

    /**
     * Acts only when the entry has a product and a positive sell price; a product with match-item
     * is handled by matchItem instead.
     */
    private void sellSide(ShopItem item, ConfigurationSection entry, File file, ImportReport report) {
        ConfigurationSection product = first(entry, "products", file, report);
        if (product == null || item.getSellPrice() <= 0) return;

        if (product.isConfigurationSection("match-item")) {
            matchItem(item, product, file, report);
            return;
        }
        ComplexMaterial given = productMaterial(product, file, report, false);
        if (given == null) {
            // Without a material there is nothing to take back, so the sell side is turned off and
            // a warning explains why.
            item.setSellPrice(0); // names no item, so nothing could be taken back
            report.warnKey(path(file), "import.reasons.sell-no-product");
            return;
        }
        // When the product is not handed over on purchase, selling takes back an exact copy of the
        // product stack.
        if (!product.getBoolean("give-item", true)) {
            // the product item is sold back by exact match
            PurchaseItem sold = new PurchaseItem();
            sold.setMaterial(given.clone());
            // A missing or non-numeric amount reads as 1, 0 is raised to 1, and 2.7 is cut to 2.
            sold.setAmount(Math.max(1, (int) number(product.get("amount"), 1)));
            stack(sold, product);
            item.setSellItem(sold);
            item.setMatchRule(MatchRule.EXACT);
        }
    }

    /**
     * Only a rule made of material names, with at most a has-name: false flag, can be carried
     * over; anything else turns the sell side off with a warning.
     */
    private void matchItem(ShopItem item, ConfigurationSection product, File file, ImportReport report) {
        ConfigurationSection rule = product.getConfigurationSection("match-item");
        // Phoenix matches one material and optionally the name: anything else changes what sells
        List<String> materials = rule.isList("material") ? rule.getStringList("material")
                : rule.isString("material") ? Collections.singletonList(rule.getString("material"))
                : Collections.emptyList();
        // An empty material list can never be expressed.
        boolean expressible = !materials.isEmpty();
        // besides material, only a `has-name: false` flag can be expressed
        for (String key : rule.getKeys(false)) {
            if (!"material".equals(key) && !("has-name".equals(key) && rule.isBoolean(key)
                    && !rule.getBoolean(key))) expressible = false;
        }
        String picked = expressible ? materials.get(0) : null;
        // Prefers the listed material equal, ignoring case, to the product's own material, keeping
        // the spelling in the list; otherwise the first listed one is used. For example, [STONE,
        // COBBLESTONE] with product material cobblestone picks COBBLESTONE.
        for (String listed : materials) {
            if (expressible && listed.equalsIgnoreCase(product.getString("material", ""))) picked = listed;
        }
        ComplexMaterial matched = picked == null ? null : vanillaMaterial(picked, file, report);
        if (matched == null) {
            item.setSellPrice(0);
            report.warnKey(path(file), "import.reasons.match-item-rule");
            return;
        }
        // Only one material survives, so a longer list is reported with the chosen one.
        if (materials.size() > 1) {
            report.warnKey(path(file), "import.reasons.match-item-one-material",
                    "%material%", Materials.name(matched).toLowerCase(Locale.ENGLISH));
        }
        PurchaseItem sold = new PurchaseItem();
        sold.setMaterial(matched);
        sold.setAmount(Math.max(1, (int) number(product.get("amount"), 1)));
        item.setSellItem(sold);
        // has-name can only be present here as false, since any other value made the rule
        // inexpressible.
        item.setMatchRule(rule.contains("has-name") ? MatchRule.MATERIAL_AND_NAME : MatchRule.MATERIAL);
    }

    // `display-item` is the stack on screen, and `products` is what buying gives
    private ShopItem fromDisplay(ConfigurationSection entry, ConfigurationSection display,
                                 ConfigurationSection product, File file, ImportReport report) {
        ComplexMaterial shown = material(display, file, report);
        if (shown == null) return null;
        ComplexMaterial given = product == null ? null : productMaterial(product, file, report, false);
        // The product's amount is used when the product names an item; otherwise the display
        // stack's amount, defaulting to 1.
        int amount = product != null && given != null ? (int) number(product.get("amount"), 1)
                : (int) number(display.get("amount"), 1);
        // Prices start at 0 and are set later by readItem.
        ShopItem item = item(shown, amount, 0, 0);
        stack(item, display);
        if (product == null) return item;

        // A product with give-item false is not handed over; sellSide may still use it as the item
        // taken back.
        if (given != null && product.getBoolean("give-item", true)) {
            stack(give(item, given, amount, null), product);
        }
        commands(item, product.getConfigurationSection("give-actions"), true, file, report);
        reportUnread(product, PRODUCT_KEYS, file, report);
        return item;
    }

    private ShopItem fromProduct(ConfigurationSection product, File file, ImportReport report) {
        // required is true because the product is the only source of the item here, so a product
        // naming neither a material nor give-actions is warned about.
        ComplexMaterial material = productMaterial(product, file, report, true);
        if (material == null) return null;
        ShopItem item = item(material, (int) number(product.get("amount"), 1), 0, 0);
        stack(item, product);
        commands(item, product.getConfigurationSection("give-actions"), true, file, report);
        // the shown item is also the one handed over
        if (product.getBoolean("give-item", true)) item.seedPurchaseItem();
        reportUnread(product, PRODUCT_KEYS, file, report);
        return item;
    }

    /**
     * Used when an entry has neither display-item nor products; the material and amount come from
     * the first alias found.
     */
    private ShopItem fromFlat(ConfigurationSection entry, File file, ImportReport report) {
        String materialKey = firstKey(entry, MATERIAL_KEYS);
        if (materialKey == null) {
            noMaterial(entry, file, report);
            return null;
        }
        ComplexMaterial matched = complexMaterial(entry.getString(materialKey), file, report);
        if (matched == null) return null;
        String amountKey = firstKey(entry, AMOUNT_KEYS);
        // A non-numeric amount reads as 1.
        return item(matched, amountKey == null ? 1 : (int) number(entry.get(amountKey), 1), 0, 0);
    }

    // the product's material, from a hook-plugin reference or a plain material
    private ComplexMaterial productMaterial(ConfigurationSection product, File file, ImportReport report,
                                            boolean required) {
        // A hook reference takes precedence over a plain material in the same product.
        if (product.isString("hook-plugin") && product.isString("hook-item")) {
            String namespace = HOOKS.get(product.getString("hook-plugin").toLowerCase(Locale.ENGLISH));
            if (namespace == null) {
                report.warnKey(path(file), "import.reasons.items-unsupported",
                        "%source%", product.getString("hook-plugin"));
                return null;
            }
            // ";;" in hook-item becomes ":", so hook-item a;;b becomes "<namespace>:a:b".
            return complexMaterial(namespace + ":" + product.getString("hook-item").replace(";;", ":"), file, report);
        }
        if (product.isString("material")) return material(product, file, report);
        // Only fromProduct passes required; a product that hands out commands alone needs no
        // material, so it is not warned about.
        if (required && !product.isConfigurationSection("give-actions")) {
            report.warnKey(path(file), "import.reasons.product-unsupported", "%name%", product.getCurrentPath());
        }
        return null;
    }

    // a plain player head with a `skull` key becomes that head
    private ComplexMaterial material(ConfigurationSection stack, File file, ImportReport report) {
        String name = stack.getString("material");
        if (name == null) {
            noMaterial(stack, file, report);
            return null;
        }
        ComplexMaterial parsed = complexMaterial(name, file, report);
        // The skull key applies only to a vanilla player head; hooked materials and other
        // materials ignore it.
        if (parsed != null && stack.isString("skull") && parsed.getHookMaterial() == null
                && parsed.getMaterial() == Material.PLAYER_HEAD) {
            return head(stack.getString("skull"));
        }
        return parsed;
    }

    /**
     * Applies the inherited decorate() first, then the explicit keys below, which may overwrite
     * what it set.
     */
    private void stack(ItemDefinition item, ConfigurationSection stack) {
        decorate(item, stack);
        // name beats item-name when both are present.
        if (stack.isString("name")) item.setDisplayName(color(resolve(stack.getString("name"))));
        else if (stack.isString("item-name")) item.setDisplayName(color(resolve(stack.getString("item-name"))));
        if (stack.isList("lore")) item.setLore(color(resolve(stack.getStringList("lore"))));
        if (stack.isInt("custom-model-data")) item.setModelData(stack.getInt("custom-model-data"));
        if (stack.isString("item-model")) item.setItemModel(stack.getString("item-model"));
        if (stack.isString("tooltip-style")) item.setTooltipStyle(stack.getString("tooltip-style"));
        if (stack.isString("spawner")) item.setSpawnerType(stack.getString("spawner").toUpperCase(Locale.ENGLISH));
        if (stack.contains("color")) item.setRgb(rgb(stack.get("color")));
        if (stack.isList("patterns")) {
            List<String> patterns = new ArrayList<>();
            for (String line : stack.getStringList("patterns")) {
                String pattern = bannerPattern(line);
                if (pattern != null) patterns.add(pattern);
            }
            item.setBannerPatterns(patterns);
        }
        if (stack.isString("base-effect")) {
            // Split on commas: "SWIFTNESS, true" passes SWIFTNESS, true and false to potionKey,
            // since a missing part reads as false.
            String[] parts = stack.getString("base-effect").split("\\s*,\\s*");
            item.setPotionType(potionKey(parts[0], parts.length > 1 && Boolean.parseBoolean(parts[1]),
                    parts.length > 2 && Boolean.parseBoolean(parts[2])));
        }
        effects(item, stack);
        trim(item, stack);
        // enchants and stored enchants go into one list
        List<String> enchants = new ArrayList<>();
        for (String key : new String[] { "enchants", "stored-enchants" }) {
            if (!stack.isConfigurationSection(key)) continue;
            ConfigurationSection listed = stack.getConfigurationSection(key);
            for (String name : listed.getKeys(false)) {
                // Written as upper-cased name and level, so sharpness: 3 becomes "SHARPNESS:3"; a
                // level that is not a number reads as 1.
                enchants.add(name.toUpperCase(Locale.ENGLISH) + ":" + listed.getInt(name, 1));
            }
        }
        // Leaves the item's enchants untouched when neither section has any.
        if (!enchants.isEmpty()) item.setEnchants(enchants);
    }

    // effects as `<effect>, <duration>, <amplifier>` strings or as sections
    private static void effects(ItemDefinition item, ConfigurationSection stack) {
        List<String> effects = new ArrayList<>();
        if (stack.isList("effects")) {
            for (String line : stack.getStringList("effects")) {
                // "speed, 600, 1" becomes "speed;600;1"; lines with fewer than three parts are
                // dropped without a warning.
                String[] parts = line.split("\\s*,\\s*");
                if (parts.length >= 3) {
                    effects.add(parts[0].toLowerCase(Locale.ENGLISH) + ";" + parts[1] + ";" + parts[2]);
                }
            }
        } else if (stack.isConfigurationSection("effects")) {
            ConfigurationSection listed = stack.getConfigurationSection("effects");
            for (String key : listed.getKeys(false)) {
                ConfigurationSection effect = listed.getConfigurationSection(key);
                if (effect == null || !effect.isString("type")) continue;
                // A section without duration or amplifier uses 200 and 0.
                effects.add(effect.getString("type").toLowerCase(Locale.ENGLISH) + ";"
                        + effect.getInt("duration", 200) + ";" + effect.getInt("amplifier", 0));
            }
        }
        if (!effects.isEmpty()) item.setPotionEffects(effects);
    }

    // trim as a section or as a `material,pattern` string
    private static void trim(ItemDefinition item, ConfigurationSection stack) {
        if (stack.isConfigurationSection("trim")) {
            item.setTrimMaterial(stack.getString("trim.material", ""));
            item.setTrimPattern(stack.getString("trim.pattern", ""));
        } else if (stack.isString("trim")) {
            // Splits on a comma, semicolon or colon, so "gold;eye" sets material gold and pattern
            // eye; any other number of parts sets nothing.
            String[] parts = stack.getString("trim").split("\\s*[,;:]\\s*");
            if (parts.length == 2) {
                item.setTrimMaterial(parts[0]);
                item.setTrimPattern(parts[1]);
            }
        }
    }

    private void actions(ShopItem item, ConfigurationSection entry, File file, ImportReport report) {
        commands(item, entry.getConfigurationSection("buy-actions"), true, file, report);
        commands(item, entry.getConfigurationSection("sell-actions"), false, file, report);
    }

    /**
     * Appends to the current purchase or sell command list rather than replacing it. Console
     * commands are stored as they are, player and op commands get a "*" prefix, and any other type
     * is reported by name.
     */
    private void commands(ShopItem item, ConfigurationSection actions, boolean buying, File file,
                          ImportReport report) {
        if (actions == null) return;
        List<String> commands = new ArrayList<>(buying ?
                item.getPurchaseCommands() : item.getSellCommands());
        for (String key : actions.getKeys(false)) {
            ConfigurationSection action = actions.getConfigurationSection(key);
            if (action == null) continue;
            String type = action.getString("type", "").toLowerCase(Locale.ENGLISH);
            String command = placeholders(action.getString("command", ""));
            if ("console_command".equals(type) && !command.isEmpty()) {
                commands.add(command);
            } else if (("player_command".equals(type) || "op_command".equals(type)) && !command.isEmpty()) {
                commands.add("*" + command);
            } else {
                report.warnKey(path(file), "import.reasons.option-unsupported", "%option%", type);
            }
        }
        if (buying) item.setPurchaseCommands(commands);
        else item.setSellCommands(commands);
    }

    /**
     * Drops one leading slash and rewrites the player and amount placeholders: "/give {player}
     * diamond {amount}" becomes "give %player% diamond %amount%".
     */
    private static String placeholders(String command) {
        String trimmed = command.startsWith("/") ? command.substring(1) : command;
        return trimmed.replace("{player}", "%player%").replace("%player_name%", "%player%")
                .replace("{amount}", "%amount%");
    }

    /**
     * Only permission and world conditions are carried over; every other type, including an empty
     * one, is reported.
     */
    private void conditions(Requirements requirements, ConfigurationSection listed, File file,
                            ImportReport report) {
        if (listed == null) return;
        for (String key : listed.getKeys(false)) {
            ConfigurationSection condition = listed.getConfigurationSection(key);
            if (condition == null) continue;
            String type = condition.getString("type", "").toLowerCase(Locale.ENGLISH);
            if ("permission".equals(type) && condition.isString("permission")) {
                Requirement check = new Requirement();
                check.setType("permission");
                check.setPermission(condition.getString("permission"));
                // Permission checks get a fixed deny message; world checks get none.
                check.setDenyActions(Lists.newArrayList("[MESSAGE] &cYou cannot do this."));
                requirements.getChecks().put("permission_" + key, check);
            } else if ("world".equals(type) && condition.isString("world")) {
                Requirement check = new Requirement();
                check.setType("world");
                check.setWorld(condition.getString("world"));
                requirements.getChecks().put("world_" + key, check);
            } else {
                report.warnKey(path(file), "import.reasons.option-unsupported", "%option%", type);
            }
        }
    }

    // per-player use times and used stock, from UltimateShop's datas files or its database
    private void useTimes(Shop shop, ImportReport report) {
        // Identity keys keep two items that compare equal but sit in different categories apart.
        Map<ShopItem, String> categories = new IdentityHashMap<>();
        for (Category category : shop.getCategories()) {
            for (ShopItem item : category.getItems()) categories.put(item, category.getIdentifier());
        }
        // A one-element array lets the lambda below count rows it could not place.
        int[] unplaced = { 0 };
        UseTimes sink = (player, shopId, product, bought, sold) -> {
            // A row is placed only when its shop and product match a file name and entry key read
            // in this run.
            ShopItem item = products.get(shopId + "|" + product);
            String categoryId = item == null ? null : categories.get(item);
            if (categoryId == null) {
                unplaced[0]++;
                return;
            }
            if ("global".equalsIgnoreCase(player)) {
                // global purchases are taken off the stock
                if (item.isStockLimited()) report.add(new ImportReport.Stock(SHOP, categoryId,
                        item.getIdentifier(), Math.max(0, item.getStock() - bought)));
            } else if (bought > 0 || sold > 0) {
                report.add(new ImportReport.Counter(UUID.fromString(player), SHOP, categoryId,
                        item.getIdentifier(), bought, sold));
            }
        };
        // The database is read only when config.yml enables it; otherwise the data files are read.
        if (config != null && config.getBoolean("database.enabled", false)) {
            useTimesFromDatabase(sink, report);
        } else {
            useTimesFromFiles(sink, report);
        }
        if (unplaced[0] > 0) report.warnKey(FOLDER + "/datas", "import.reasons.unplaced-counters",
                "%count%", String.valueOf(unplaced[0]));
    }

    /**
     * Each file is named by a player UUID or "global", and holds useTimes, then shop, then
     * product, then buyUseTimes and sellUseTimes, each defaulting to 0.
     */
    private void useTimesFromFiles(UseTimes sink, ImportReport report) {
        File[] files = file(FOLDER + "/datas").listFiles((dir, name) ->
                name.toLowerCase(Locale.ENGLISH).endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            String player = fileName(file);
            // only player UUIDs and "global" are read
            if (!"global".equalsIgnoreCase(player) && !isUuid(player)) continue;
            YamlConfiguration yaml = load(file, report);
            ConfigurationSection shops = yaml == null ? null : yaml.getConfigurationSection("useTimes");
            if (shops == null) continue;
            for (String shopId : shops.getKeys(false)) {
                ConfigurationSection products = shops.getConfigurationSection(shopId);
                if (products == null) continue;
                for (String product : products.getKeys(false)) {
                    sink.accept(player, shopId, product,
                            products.getInt(product + ".buyUseTimes", 0),
                            products.getInt(product + ".sellUseTimes", 0));
                }
            }
        }
    }

    /**
     * try-with-resources closes the result set, statement and connection in reverse order even
     * when reading fails.
     */
    private void useTimesFromDatabase(UseTimes sink, ImportReport report) {
        String url = config.getString("database.jdbc-url", "");
        String where = FOLDER + "/config.yml"; // the database is configured in config.yml
        try (Connection connection = DriverManager.getConnection(url,
                config.getString("database.properties.user", ""),
                config.getString("database.properties.password", ""));
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT playerUUID, shop, product, buyUseTimes, sellUseTimes "
                             + "FROM ultimateshop_useTimes");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                String player = rows.getString("playerUUID");
                // only player UUIDs and "global" are read
                if (player == null || (!"global".equalsIgnoreCase(player) && !isUuid(player))) continue;
                sink.accept(player, rows.getString("shop"), rows.getString("product"),
                        rows.getInt("buyUseTimes"), rows.getInt("sellUseTimes"));
            }
        } catch (Exception exception) {
            report.warnKey(where, "import.reasons.database-unreadable",
                    "%database%", url.startsWith("jdbc:sqlite:") ? "SQLite" : "MySQL",
                    "%error%", String.valueOf(exception.getMessage()));
        }
    }

    /**
     * UUID.fromString also accepts shortened groups such as "1-1-1-1-1"; the length check keeps
     * only the 36-character canonical form.
     */
    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            return value.length() == 36; // canonical form only
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    // whether the first product hands over an item
    private static boolean givesItem(ConfigurationSection entry) {
        ConfigurationSection listed = entry.getConfigurationSection("products");
        // An entry without products, or with an empty products section, counts as giving an item.
        if (listed == null || listed.getKeys(false).isEmpty()) return true;
        ConfigurationSection product = listed.getConfigurationSection(listed.getKeys(false).iterator().next());
        // Uses the first product key, the same one first() picks, and treats a non-section value
        // as giving an item.
        return product == null || product.getBoolean("give-item", true);
    }

    // only the first listed section is used
    private ConfigurationSection first(ConfigurationSection entry, String key, File file, ImportReport report) {
        ConfigurationSection listed = entry.getConfigurationSection(key);
        if (listed == null) return null;
        Set<String> keys = listed.getKeys(false);
        if (keys.isEmpty()) return null;
        // Later products are ignored, which is reported once per call with the section name.
        if (keys.size() > 1) report.warnKey(path(file), "import.reasons.first-taken", "%name%", key);
        return listed.getConfigurationSection(keys.iterator().next());
    }

    // a plain price key wins, then `<side>-prices` or `prices` sections, then a `<side>-prices` list
    private double priceOf(ConfigurationSection entry, ConfigurationSection general, String side,
                           String[] keys, ShopItem item, File file, ImportReport report) {
        String key = firstKey(entry, keys);
        // A plain key, such as buy-price: 25, returns through price() without looking at any
        // section.
        if (key != null) return price(entry, key, file, report);

        String listKey = side + "-prices";
        ConfigurationSection prices = entry.getConfigurationSection(listKey);
        // Each source checks its side's section before the shared prices section, and the entry is
        // checked before general-configs.
        if (prices == null) prices = entry.getConfigurationSection("prices");
        if (prices == null && general != null) {
            prices = general.getConfigurationSection(listKey);
            if (prices == null) prices = general.getConfigurationSection("prices");
        }
        if (prices == null) {
            List<?> listed = entry.getList(listKey);
            // The list form is used only when no section exists anywhere, and only its first
            // element counts.
            return listed == null || listed.isEmpty() ? 0 : fromListed(listed.get(0), listKey, file, report);
        }
        // price-mode decides the total for products that name several costs at once
        String mode = string(Arrays.asList(entry, general), "price-mode", "").toUpperCase(Locale.ENGLISH);
        return fromSections(prices, item, "buy".equals(side), mode, file, report);
    }

    // a buy side whose prices are all zero is free, not unbuyable
    private boolean buysFree(ConfigurationSection entry, ConfigurationSection general) {
        String key = firstKey(entry, BUY_KEYS);
        // A non-numeric value reads as NaN, which never equals 0, so buy-price: 0 is free but a
        // text price is not.
        if (key != null) return number(entry.get(key), Double.NaN) == 0;
        ConfigurationSection prices = entry.getConfigurationSection("buy-prices");
        if (prices == null) prices = entry.getConfigurationSection("prices");
        if (prices == null && general != null) {
            prices = general.getConfigurationSection("buy-prices");
            if (prices == null) prices = general.getConfigurationSection("prices");
        }
        if (prices == null) {
            List<?> listed = entry.getList("buy-prices");
            Object first = listed == null || listed.isEmpty() ? null : listed.get(0);
            // A list element may be a bare number or a map holding price.
            Object price = first instanceof Map ? ((Map<?, ?>) first).get("price") : first;
            return first != null && number(price, Double.NaN) == 0;
        }
        boolean any = false;
        for (String id : prices.getKeys(false)) {
            ConfigurationSection price = prices.getConfigurationSection(id);
            if (price != null && price.isString("custom-type")) {
                // The shared price from config.yml is checked here on its own, without the entry's
                // overriding keys.
                price = config == null ? null : config.getConfigurationSection(
                        "prices." + price.getString("custom-type"));
                if (price == null) return false; // a missing reference is not free
            }
            if (price == null) continue;
            if (!isFreePrice(price)) return false;
            any = true;
        }
        // A section with no price subsections gives false, so an empty prices section is not free.
        return any;
    }

    /**
     * A price is free when its amount is 0, or when it has no numeric amount and none of the paid
     * keys; a section holding only placeholder is therefore free.
     */
    private static boolean isFreePrice(ConfigurationSection price) {
        if (number(price.get("amount"), Double.NaN) == 0) return true;
        for (String key : PAID_KEYS) {
            if (price.contains(key)) return false;
        }
        return true;
    }

    /**
     * Every price subsection is resolved first; non-section values are skipped, and one missing
     * custom-type reference makes the whole side 0.
     */
    private double fromSections(ConfigurationSection prices, ShopItem item, boolean buying,
                                String mode, File file, ImportReport report) {
        List<ConfigurationSection> listed = new ArrayList<>();
        for (String key : prices.getKeys(false)) {
            if (!prices.isConfigurationSection(key)) continue;
            ConfigurationSection price = customType(prices.getConfigurationSection(key), file, report);
            if (price == null) return 0; // a missing reference is not a free side
            listed.add(price);
        }
        if (listed.isEmpty()) return 0;

        // ALL and CLASSIC_ALL charge every price at once; any other mode, or a single price,
        // charges one price only.
        if (listed.size() > 1 && ("ALL".equals(mode) || "CLASSIC_ALL".equals(mode))) {
            return allOf(listed, item, file, report);
        }
        if (listed.size() > 1) report.warnKey(path(file), "import.reasons.price-first-kept");
        return oneOf(listed, item, file, report);
    }

    // custom-type swaps in the shared price of config.yml; the price's own keys override it
    private ConfigurationSection customType(ConfigurationSection price, File file, ImportReport report) {
        if (!price.isString("custom-type")) return price;
        String type = price.getString("custom-type");
        ConfigurationSection shared = config == null ? null : config.getConfigurationSection("prices." + type);
        if (shared == null) {
            report.warnKey(path(file), "import.reasons.shared-price-missing", "%type%", type);
            return null;
        }
        // Shared leaf values are written first and the price's own second, so shared {amount: 10,
        // economy-type: x} with own {custom-type: t, amount: 25} merges to {amount: 25,
        // economy-type: x}.
        YamlConfiguration merged = new YamlConfiguration();
        for (ConfigurationSection source : new ConfigurationSection[] { shared, price }) {
            for (String key : source.getKeys(true)) {
                if (!source.isConfigurationSection(key)) merged.set(key, source.get(key));
            }
        }
        // custom-type is removed so the merged section is not treated as a reference again.
        merged.set("custom-type", null);
        return merged;
    }

    // ALL/CLASSIC_ALL bills every price: summed where all of them share one currency
    private double allOf(List<ConfigurationSection> listed, ShopItem item, File file, ImportReport report) {
        String currency = null;
        double total = 0;
        for (ConfigurationSection price : listed) {
            if (!summable(price)) {
                // one price that cannot be summed invalidates all of them
                currency = null;
                break;
            }
            // A fresh ShopItem records each price's currency without touching the real item.
            ShopItem probe = new ShopItem();
            double value = isItemPrice(price) ? itemPrice(price, probe, file, report)
                    : fromSection(price, probe, file, report);
            // For example, 10 and 5 in the same currency sum to 15; a second price in a different
            // currency stops the sum, and oneOf picks a single price instead.
            if (currency != null && !currency.equals(probe.getCurrency())) {
                currency = null;
                break;
            }
            currency = probe.getCurrency();
            total += value;
        }
        if (currency != null) {
            for (ConfigurationSection price : listed) reportUnread(price, PRICE_KEYS, file, report);
            item.setCurrency(currency);
            return total;
        }
        report.warnKey(path(file), "import.reasons.all-prices");
        return oneOf(listed, item, file, report);
    }

    // placeholder, action and condition keys change what a section charges, so it cannot be summed
    private static boolean summable(ConfigurationSection price) {
        for (String key : new String[] { "match-placeholder", "give-actions", "take-actions",
                "match-item", "hook-item", "end-apply", "apply-conditions", "require-conditions",
                "conditions" }) {
            if (price.contains(key)) return false;
        }
        // The amount must be a plain number, and a positive start-apply also rules summing out.
        if (Double.isNaN(number(price.get("amount"), Double.NaN))
                || number(price.get("start-apply"), 0) > 0) return false;
        String plugin = price.getString("economy-plugin", "").toLowerCase(Locale.ENGLISH);
        // Summable when the price is a material, a listed economy plugin, or an economy-type with
        // no plugin.
        return price.isString("material") || SUMMABLE_ECONOMIES.contains(plugin)
                || (plugin.isEmpty() && !price.getString("economy-type", "").isEmpty());
    }

    /**
     * Takes the first price that is not an item price; only when every price names an item is the
     * first one charged as an item price.
     */
    private double oneOf(List<ConfigurationSection> listed, ShopItem item, File file, ImportReport report) {
        // a currency price is preferred over an item price
        ConfigurationSection chosen = null;
        for (ConfigurationSection price : listed) {
            if (!isItemPrice(price)) {
                chosen = price;
                break;
            }
        }
        if (chosen == null) return itemPrice(listed.get(0), item, file, report);
        // Only the chosen section is checked for unread keys.
        reportUnread(chosen, PRICE_KEYS, file, report);
        return fromSection(chosen, item, file, report);
    }

    private static boolean isItemPrice(ConfigurationSection price) {
        return price.isString("material") || price.isString("hook-item") || price.contains("match-item");
    }

    private double itemPrice(ConfigurationSection price, ShopItem item, File file, ImportReport report) {
        // For example, material DIAMOND with amount 3 sets currency "item:diamond" and price 3; a
        // missing or negative amount gives 0.
        if (price.isString("material") && !price.contains("match-item")) {
            item.setCurrency("item:" + price.getString("material").toLowerCase(Locale.ENGLISH));
            return Math.max(0, number(price.get("amount"), 0));
        }
        // hook-item and match-item prices have no currency form here, so they price at 0 with a
        // warning.
        report.warnKey(path(file), "import.reasons.price-unsupported");
        return 0;
    }

    private double fromSection(ConfigurationSection prices, ShopItem item, File file,
                               ImportReport report) {
        // The economy is set only when the price holds no placeholder or action keys; otherwise
        // the currency is left unchanged.
        if (prices.contains("match-placeholder")) {
            report.warnKey(path(file), "import.reasons.currency-placeholder");
        } else if (prices.contains("give-actions") || prices.contains("take-actions")) {
            // a currency that is given or taken by command is whatever that command does
            report.warnKey(path(file), "import.reasons.currency-placeholder");
        } else {
            economy(prices, item, file, report);
        }
        double value = number(prices.get("amount"), Double.NaN);
        // A price without a numeric amount and without paid keys is free, not a formula.
        if (Double.isNaN(value) && isFreePrice(prices)) return 0;
        if (Double.isNaN(value)) {
            // the amount is not a plain number
            report.warnKey(path(file), "import.reasons.price-formula");
            return 0;
        }
        // Negative amounts are raised to 0.
        return Math.max(0, value);
    }

    private void economy(ConfigurationSection prices, ShopItem item, File file, ImportReport report) {
        String plugin = prices.getString("economy-plugin", "").toLowerCase(Locale.ENGLISH);
        String type = prices.getString("economy-type", "");
        // Without a plugin, exp maps to experience and any other economy-type is resolved through
        // the inherited currency() helper.
        if (plugin.isEmpty()) {
            if ("exp".equalsIgnoreCase(type)) item.setCurrency("experience");
            else if (!type.isEmpty()) item.setCurrency(currency(type, file, report));
            return;
        }
        switch (plugin) {
            case "vault":
                // the default currency
                return;
            case "playerpoints":
                item.setCurrency("points");
                return;
            case "coinsengine":
            case "excellenteconomy":
                // These two plugins use economy-type lower-cased as the currency name, or
                // currency() of the plugin name when the type is empty.
                item.setCurrency(type.isEmpty() ? currency(plugin, file, report)
                        : type.toLowerCase(Locale.ENGLISH));
                return;
            default:
                // An unknown plugin leaves the currency as it was and is reported by its original
                // spelling.
                report.warnKey(path(file), "import.reasons.currency-unavailable",
                        "%currency%", prices.getString("economy-plugin"));
        }
    }

    private double fromListed(Object first, String listKey, File file, ImportReport report) {
        // A bare number is returned as it is; a map's price is raised to at least 0, so [{price:
        // 12.5}] gives 12.5.
        if (first instanceof Number) return ((Number) first).doubleValue();
        if (first instanceof Map) {
            double price = number(((Map<?, ?>) first).get("price"), Double.NaN);
            if (!Double.isNaN(price)) return Math.max(0, price);
        }
        report.warnKey(path(file), "import.reasons.format-unreadable", "%name%", listKey);
        return 0;
    }

    private void limits(ShopItem item, ConfigurationSection entry, ConfigurationSection general,
                        File file, ImportReport report) {
        // Sources are searched in this order: shared group, then entry, then general-configs; null
        // sources are skipped.
        List<ConfigurationSection> sources = Arrays.asList(
                sharedGroup(item, entry, file, report), entry, general);

        // section() checks the side's key, then limits, in each source before moving on, so an
        // entry's limits beats general-configs' buy-limits.
        ConfigurationSection buy = section(sources, "buy-limits", "limits");
        ConfigurationSection sell = section(sources, "sell-limits", "limits");
        if (buy != null) {
            // global becomes the stock and default the per-player limit, both normalised by
            // limit().
            if (buy.contains("global")) item.setStock(limit(buy.getInt("global")));
            if (buy.contains("default")) item.setPlayerLimit(limit(buy.getInt("default")));
            conditional(buy, file, report);
        }
        if (sell != null) {
            if (sell.contains("default")) item.setSellLimit(limit(sell.getInt("default")));
            // A negative global sell limit means unlimited, so only a non-negative one is
            // reported.
            if (sell.contains("global") && sell.getInt("global") >= 0) {
                // a global sell limit is not carried over
                report.warnKey(path(file), "import.reasons.buyback-cap");
            }
            conditional(sell, file, report);
        }
        reset(item, sources, file, report);
    }

    /**
     * The group name is set on the item even when its file is missing, so items sharing a name
     * still share a limit group.
     */
    private ConfigurationSection sharedGroup(ShopItem item, ConfigurationSection entry, File file,
                                             ImportReport report) {
        if (!entry.isString("shared-use-times") || entry.getString("shared-use-times").isEmpty()) return null;
        String group = entry.getString("shared-use-times");
        item.setLimitGroup(group);
        // A cached null for a missing file returns here without warning again.
        if (sharedGroups.containsKey(group)) return sharedGroups.get(group);
        File groupFile = file(FOLDER + "/shared_use_times/" + group + ".yml");
        YamlConfiguration yaml = groupFile.isFile() ? load(groupFile, report) : null;
        sharedGroups.put(group, yaml);
        if (yaml == null) {
            report.warnKey(path(file), "import.reasons.shared-limits-missing", "%group%", group);
            return null;
        }
        // a shared global stock is not carried over as shared
        if (yaml.contains("buy-limits.global")) {
            report.warnKey(path(groupFile), "import.reasons.shared-limits-stock");
        }
        reportUnread(yaml, SHARED_KEYS, groupFile, report);
        return yaml;
    }

    // any negative value means unlimited
    private static int limit(int value) {
        // -5 becomes -1 and 0 stays 0.
        return value < 0 ? -1 : value;
    }

    /**
     * Each key besides global and default writes its own warning, so two conditional keys warn
     * twice.
     */
    private void conditional(ConfigurationSection limits, File file, ImportReport report) {
        for (String key : limits.getKeys(false)) {
            if (!"global".equals(key) && !"default".equals(key)) {
                report.warnKey(path(file), "import.reasons.limits-conditional");
            }
        }
    }

    private void reset(ShopItem item, List<ConfigurationSection> sources, File file, ImportReport report) {
        // Items with no stock, player limit or sell limit need no restock rule.
        if (!item.isStockLimited() && item.getPlayerLimit() == -1 && item.getSellLimit() == -1) return;
        String defaultMode = config == null ? "" : config.getString("use-times.default-reset-mode", "");
        String defaultTime = config == null ? "" : config.getString("use-times.default-reset-time", "");
        String mode = string(sources, "buy-times-reset-mode", defaultMode);
        String time = string(sources, "buy-times-reset-time", defaultTime);
        // one schedule serves every count: the sell side's is used when buying never resets
        if (mode.isEmpty() || "NEVER".equalsIgnoreCase(mode)) {
            mode = string(sources, "sell-times-reset-mode", defaultMode);
            time = string(sources, "sell-times-reset-time", defaultTime);
        }
        if (mode.isEmpty() || "NEVER".equalsIgnoreCase(mode)) return;

        // The mode is upper-cased so "timed" and "TIMED" match alike.
        String rule = rule(mode.toUpperCase(Locale.ENGLISH), time, file, report);
        if (rule == null) {
            report.warnKey(path(file), "import.reasons.restock-unreadable", "%schedule%", mode);
            return;
        }
        restock(item, rule);
    }

    // turns a reset mode and time into a restock rule, or null when it cannot be expressed
    private String rule(String mode, String time, File file, ImportReport report) {
        // A cron placeholder anywhere in the time wins over every mode.
        Matcher cron = CRON.matcher(time);
        if (cron.find()) return EconomyShopGuiMigration.fromCron(cron.group(1));
        if (time.isEmpty()) return null;

        // only the first of several times is used
        String[] times = time.split(";;");
        long[] fields = fields(times[0]);
        // A time that cannot be parsed, or one with a value above days, has no rule.
        if (fields == null || fields[4] > 0) return null;

        if (("TIMED".equals(mode) || "COOLDOWN_TIMED".equals(mode))) {
            if (times.length > 1) {
                report.warnKey(path(file), "import.reasons.restock-daily");
            }
            // A day count sets a span one day longer than written: time "1:12:30:00" gives "2d".
            if (fields[3] > 0) {
                report.warnKey(path(file), "import.reasons.reset-every-days",
                        "%days%", String.valueOf(fields[3] + 1));
                return (fields[3] + 1) + "d";
            }
            // Hours and minutes give the daily time, and seconds are ignored: "0:12:30:00" gives
            // "daily 12:30".
            return String.format(Locale.ENGLISH, "daily %02d:%02d", fields[2], fields[1]);
        }
        if (("TIMER".equals(mode) || "COOLDOWN_TIMER".equals(mode))) {
            // each player's count comes back its own span later, not at a shared clock time
            report.warnKey(path(file), "import.reasons.player-timer");
            // The span in seconds: "0:1:30:00" is 30 minutes and 1 hour, giving "5400s"; an
            // all-zero span has no rule.
            long seconds = fields[0] + fields[1] * 60 + fields[2] * 3600 + fields[3] * 86400;
            return seconds > 0 ? seconds + "s" : null;
        }
        return null;
    }

    // colon-separated fields read from the right: seconds, minutes, hours, days, then one larger unit
    private static long[] fields(String time) {
        String[] parts = time.trim().split(":");
        // Three to five fields are accepted: "12:30:00" gives seconds 0, minutes 30, hours 12.
        if (parts.length < 3 || parts.length > 5) return null;
        long[] fields = new long[5];
        for (int index = 0; index < parts.length; index++) {
            try {
                fields[index] = Long.parseLong(parts[parts.length - 1 - index].trim());
            } catch (NumberFormatException exception) {
                return null;
            }
            // A negative field such as "-1" makes the whole time unreadable.
            if (fields[index] < 0) return null;
        }
        return fields;
    }

    /**
     * Returns the first source holding either key, checking the main key before the fallback in
     * each source.
     */
    private static ConfigurationSection section(List<ConfigurationSection> sources, String key, String fallback) {
        for (ConfigurationSection source : sources) {
            if (source == null) continue;
            if (source.isConfigurationSection(key)) return source.getConfigurationSection(key);
            if (source.isConfigurationSection(fallback)) return source.getConfigurationSection(fallback);
        }
        return null;
    }

    /**
     * Returns the first non-null source whose key holds a string; other value types are skipped.
     */
    private static String string(List<ConfigurationSection> sources, String key, String fallback) {
        for (ConfigurationSection source : sources) {
            if (source != null && source.isString(key)) return source.getString(key);
        }
        return fallback;
    }

    /**
     * Numbers are used directly, and other values are parsed after trimming: " 12.5 " gives 12.5,
     * while "10%", true or null give the fallback.
     */
    static double number(Object raw, double fallback) {
        if (raw instanceof Number) return ((Number) raw).doubleValue();
        if (raw == null) return fallback;
        try {
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    // `amount: 0` is a real value, so this checks presence, not a falsy result
    private String firstKey(ConfigurationSection entry, String[] keys) {
        for (String key : keys) {
            // A section under the key is skipped, so buy: {...} falls through to section-based
            // pricing.
            if (entry.contains(key) && !entry.isConfigurationSection(key)) return key;
        }
        return null;
    }

    /**
     * Both the file reader and the database reader feed rows through this callback, so they share
     * one placement rule.
     */
    @FunctionalInterface
    private interface UseTimes {
        void accept(String player, String shopId, String product, int bought, int sold);
    }

    /**
     * A menu button that opens a shop, with its computed slot and the file it came from, which
     * decorateCategory uses when reading the icon's material.
     */
    private static final class Button {
        private final ConfigurationSection section;
        private final int slot;
        private final File file;

        private Button(ConfigurationSection section, int slot, File file) {
            this.section = section;
            this.slot = slot;
            this.file = file;
        }
    }

    /**
     * Returned by getIcon as this migration's icon value.
     */
    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDdlMGQ2M2YzZWNjZGI5YjcwZWQxZmQ0MGRiNTJjMmFmZTU3MGUwMGQ2OTFiMTRlZTc4ODI5NjRlMjA4MzVjNiJ9fX0=";
}
