/*
 * Imports another shop plugin's data from its folder under the plugins directory: shop YAML files,
 * config.yml, pricemodifiers.yml, its player database and its transaction log. read() drives
 * everything in a fixed order. It loads the config into the instance fields, collects shop
 * sections, and turns each into a Category; that step records links between shops and item
 * identifiers. It then parents linked categories, reads the database to build a name-to-UUID map
 * for the log, and reads price modifiers last because they look items up in itemIds. Problems with
 * single entries become report warnings and the import goes on.
 */
package com.norsavo.phoenixshop.migration.impl;

import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemParsers;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.ItemDefinition;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.managers.shop.requirements.Conditions;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirements;
import com.norsavo.phoenixshop.migration.ImportReport;
import com.norsavo.phoenixshop.storage.models.Transaction;
import com.norsavo.phoenixshop.util.Materials;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Imports ShopGUIPlus shops, price modifiers and transaction history.
 *
 * <p>Whatever cannot be carried over faithfully is explained in the report.</p>
 */
public class ShopGuiPlusMigration extends FileMigration {

    /**
     * Folder name under the plugins folder; every path handed to file() starts with it.
     */
    private static final String FOLDER = "ShopGUIPlus";

    /**
     * Identifier of the one imported shop, also written on every imported transaction and sell
     * boost.
     */
    static final String SHOP = "shopguiplus";

    /** Read from {@code defaultItemSettings.compareMeta}, false when absent. */
    private boolean compareMeta;

    /** Root {@code clickActions} value by its trigger, for example LEFT -> SELL. */
    private final Map<String, String> clickActions = new LinkedHashMap<>();

    /** Shop key and lowercase item key mapped to the final imported item identifier. */
    private final Map<String, String> itemIds = new HashMap<>();

    /** Whether the buy and sell quantity screens are enabled by default. */
    private boolean buyScreen = true;
    /**
     * Both screens start enabled, so a missing config.yml keeps quantity screens on; read()
     * overwrites both before any shop is read.
     */
    private boolean sellScreen = true;

    /**
     * Lowercase keys of an item entry that readItem treats as handled; reportUnread receives this
     * set after each entry is read.
     */
    private static final Set<String> ENTRY_KEYS = new HashSet<>(Arrays.asList("type", "item", "placeholder",
            "buyprice", "sellprice", "slot", "page", "slots", "pages", "link", "shop", "commands", "runasbuyer",
            "commandslimit", "commandsonbuy", "commandsonbuyconsole", "commandsonsell", "commandsonsellconsole",
            "requiredpermissions", "permission", "permissions", "enchantment", "enchantmentlevel", "level", "unstack",
            "stacked", "maxstacksize", "runsinglecommand", "messagebuy", "messagesell", "messagecannotafford"));

    /**
     * Base set of item-section keys that extras() treats as handled; stackKeys() adds the provider
     * keys to a copy of it.
     */
    private static final Set<String> STACK_KEYS = new HashSet<>(Arrays.asList("material", "quantity", "amount", "name",
            "lore", "enchantments", "itemflags", "flags", "model", "model-data", "custommodeldata", "custom-model-data",
            "glow", "mob", "mobtype", "armortrim", "skin", "skullowner", "potion", "color", "patterns",
            "musicinstrument", "damage"));

    /**
     * Keys of a shop section that readShop treats as handled when it calls reportUnread.
     */
    private static final Set<String> SHOP_KEYS = new HashSet<>(Arrays.asList("items", "economy", "name", "size", "page",
            "pages", "displayname", "fillitem", "buttons", "nameperpage", "enablepermissions",
            "enableperitempermissions", "worldsblacklist", "worldswhitelist", "clickactions", "enablebuygui",
            "enablesellgui", "messagebuy", "messagesell", "messagecannotafford"));

    /**
     * Maps an item-section key naming an external item source to the prefix of the imported
     * material string. Insertion order matters: provider() tries the keys in this order and the
     * first one present wins.
     */
    private static final Map<String, String> PROVIDERS = new LinkedHashMap<>();

    static {
        PROVIDERS.put("itemsAdder", "itemsadder");
        PROVIDERS.put("nexo", "nexo");
        PROVIDERS.put("craftEngine", "craftengine");
        PROVIDERS.put("headDatabase", "hdb");
        PROVIDERS.put("executableItems", "executableitem");
        PROVIDERS.put("executableBlocks", "executableblock");
        PROVIDERS.put("slimefun", "slimefun");
    }

    /** The command of a dummy button opening another ShopGUIPlus shop. */
    private static final Pattern OPEN_SHOP = Pattern.compile(
            "(?i)/?(?:shopgui|shopguiplus|guishop|shop)\\s+([A-Za-z0-9_-]+)(?:\\s+%player%)?");

    /**
     * Item sources that cannot be carried over. provider() warns about each one present and falls
     * back to the plain material; stackKeys() also counts them as read so they are not reported a
     * second time as unknown keys.
     */
    private static final String[] UNSUPPORTED_PROVIDERS = {"oraxen", "customItems", "crackShot", "brewery",
                                                           "qualityArmory", "weaponMechanics"};

    /**
     * Opaque encoded value, returned unchanged by getIcon().
     */
    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDRhZmNhMjdiMTcyZGVkMzM2ZTU1YzMxOTkwNDM3OTM0OWU5MWRjOTMxMmZlZTE0M2M4ZDRkYmIxY2ExNTcxYSJ9fX0=";

    /**
     * The plugins folder is handed to FileMigration, which resolves every relative path used by
     * file().
     */
    public ShopGuiPlusMigration(File pluginsFolder) {
        super(pluginsFolder);
    }

    @Override
    public String getPricing() {
        return "paid";
    }

    @Override
    public List<String> getFiles() {
        // Globs and paths relative to the plugins folder, covering every source this importer
        // opens.
        return Arrays.asList(FOLDER + "/shops/*.yml", FOLDER + "/shops.yml",
                FOLDER + "/config.yml", FOLDER + "/pricemodifiers.yml",
                FOLDER + "/shop.log", FOLDER + "/database.db");
    }

    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public String getPluginName() {
        return "ShopGUIPlus";
    }

    @Override
    public List<String> getConflictingPlugins() {
        return Arrays.asList("ShopGUIPlus");
    }

    @Override
    public boolean isAvailable() {
        // Either the per-file shops folder or the older single shops.yml is enough; a config.yml
        // on its own does not make the import available.
        return file(FOLDER + "/shops").isDirectory() || file(FOLDER + "/shops.yml").isFile();
    }

    @Override
    public boolean isDatabaseMigrated() {
        // The player database and log are read inside read(), so there is no separate database
        // step.
        return true;
    }

    @Override
    protected boolean comparesNames() {
        // Only meaningful after read() has loaded config.yml; before that it is false.
        return compareMeta;
    }

    @Override
    public ImportReport read() {
        ImportReport report = new ImportReport(getPluginName());

        File configFile = file(FOLDER + "/config.yml");
        // config.yml is optional. With a null config every later lookup falls back to defaults:
        // sqlite, the default log formats, and both quantity screens enabled.
        YamlConfiguration config = configFile.isFile() ? load(configFile, report) : null;
        Map<String, Source> sources = sources(report);
        // Returns before the shared fields below are reset, so with no shops nothing else is read.
        if (sources.isEmpty()) {
            report.warnKey(path(file(FOLDER + "/shops")), "import.reasons.no-shop-data");
            return report;
        }

        // The shared fields are reset on every call so that a second read does not keep click
        // mappings or item identifiers from an earlier one.
        compareMeta = config != null && config.getBoolean("defaultItemSettings.compareMeta", false);
        clickActions.clear();
        itemIds.clear();
        buyScreen = config == null || config.getBoolean("enableBuyGUI", true);
        sellScreen = config == null || config.getBoolean("enableSellGUI", true);
        // Trigger and action are both uppercased so clicks() can compare values against BUY and
        // SELL; for example, "left: sell" becomes LEFT -> SELL.
        if (config != null && config.isConfigurationSection("clickActions")) {
            ConfigurationSection clicks = config.getConfigurationSection("clickActions");
            for (String click : clicks.getKeys(false)) {
                clickActions.put(click.toUpperCase(Locale.ENGLISH),
                        clicks.getString(click, "").toUpperCase(Locale.ENGLISH));
            }
        }

        // Keyed by lowercase shop identifier, matching Source.key() below.
        Map<String, ConfigurationSection> buttons = readButtons(config);
        // shopMenuName may contain the page number, e.g. "&a&lShop (%page%/2)".
        String menuName = config == null ? null : config.getString("shopMenuName");
        // The menu title falls back to "&aShop" when readable() rejects the configured name;
        // withoutPage strips the page counter first.
        Shop shop = shop(SHOP,
                readable(menuName) ? color(withoutPage(menuName)) : "&aShop");
        List<Link> links = new ArrayList<>();
        shop.setOpenCommand("shop");

        // Sources come in insertion order: files from shops/ sorted by name, then shops from the
        // legacy shops.yml.
        for (Source source : sources.values()) {
            Category category = readShop(source, buttons.get(source.key()), links, report);
            if (category != null) shop.getCategories().add(category);
        }
        // Linking runs only after every shop has been read, because a link may name a shop from a
        // file read later.
        link(shop, links, report);

        // When linking leaves no categories, the shop is not added and the database, log and
        // modifiers are not read.
        if (shop.getCategories().isEmpty()) return report;

        // Top-level shops that no button opens.
        for (Category category : shop.getCategories()) {
            if (category.isHidden() && category.isTopLevel()) {
                // The category identifier is the source id, so lowercasing it gives back the key
                // the source was stored under.
                report.warnKey(path(sources.get(category.getIdentifier().toLowerCase(Locale.ENGLISH)).file),
                        "import.reasons.category-hidden", "%name%", category.getIdentifier());
            }
        }

        // Orders are page * 1000 + slot, so this sorts by page first, then by slot.
        shop.getCategories().sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        report.add(shop);

        // The database runs first because readLog needs its name-to-UUID map to attach players to
        // logged lines.
        readLog(config, shop, readDatabase(config, report), report);

        // Modifiers run last because item-scoped ones look up identifiers in itemIds, which
        // readShop fills.
        readModifiers(report);
        return report;
    }

    /**
     * Shops live one per file in {@code shops/}; the older single {@code shops.yml} nests several
     * under a {@code shops} section. A shop is recognised by it containing {@code items} — at that
     * level or under any other key — rather than by its name.
     */
    private Map<String, Source> sources(ImportReport report) {
        Map<String, Source> sources = new LinkedHashMap<>();

        File folder = file(FOLDER + "/shops");
        // listFiles returns null when the folder is missing; the null check below then skips
        // straight to the legacy file.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ENGLISH).endsWith(".yml"));
        if (files != null) {
            // Sorting makes the order repeatable. Because add() keeps the first source for an
            // identifier, an alphabetically earlier file wins a duplicate, and any file in shops/
            // beats the legacy shops.yml.
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                // A null from load means the file could not be read; it is skipped and other files
                // are still read.
                YamlConfiguration yaml = load(file, report);
                if (yaml == null) continue;
                collect(yaml, file, sources, report);
            }
        }

        File legacy = file(FOLDER + "/shops.yml");
        if (legacy.isFile()) {
            YamlConfiguration yaml = load(legacy, report);
            // The legacy file is only used when it has a shops section; shops are looked for one
            // level under it.
            if (yaml != null && yaml.isConfigurationSection("shops")) {
                collect(yaml.getConfigurationSection("shops"), legacy, sources, report);
            }
        }
        return sources;
    }

    private void collect(ConfigurationSection root, File file, Map<String, Source> sources, ImportReport report) {
        // A file holding its shop inline has no identifier anywhere — the filename is all there is.
        if (root.isConfigurationSection("items")) {
            // The identifier comes from the file through fileName(), since an inline shop has no
            // key of its own.
            add(sources, new Source(fileName(file), root, file));
            return;
        }

        // Only direct children are checked. A file with sections "ores" and "food", each holding
        // items, yields two sources; deeper nesting is not searched.
        boolean found = false;
        for (String key : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(key);
            if (section != null && section.isConfigurationSection("items")) {
                add(sources, new Source(key, section, file));
                found = true;
            }
        }
        // A file that yields no shop at all is reported once rather than silently ignored.
        if (!found) {
            report.warnKey(path(file), "import.reasons.section-missing", "%section%", "items");
        }
    }

    // The first source read for an identifier wins.
    private static void add(Map<String, Source> sources, Source source) {
        // Keys are lowercase, so "Ores" and "ores" collide and the later one is dropped.
        sources.putIfAbsent(source.key(), source);
    }

    /**
     * Reads {@code shopMenuItems}, the buttons that open each shop, keyed by the lowercase shop
     * they open.
     */
    private Map<String, ConfigurationSection> readButtons(YamlConfiguration config) {
        Map<String, ConfigurationSection> buttons = new HashMap<>();
        // With no buttons, decorateCategory later hides every shop.
        if (config == null || !config.isConfigurationSection("shopMenuItems")) return buttons;

        ConfigurationSection menu = config.getConfigurationSection("shopMenuItems");
        for (String key : menu.getKeys(false)) {
            ConfigurationSection entry = menu.getConfigurationSection(key);
            // Entries without a string shop key open nothing and are skipped.
            if (entry == null || !entry.isString("shop")) continue;
            // When two buttons open the same shop, the first one listed decorates it.
            buttons.putIfAbsent(entry.getString("shop").toLowerCase(Locale.ENGLISH), entry);
        }
        return buttons;
    }

    private Category readShop(Source source, ConfigurationSection button, List<Link> links, ImportReport report) {
        ConfigurationSection root = source.section;
        File file = source.file;
        // Never null here, because collect() only creates sources whose section has an items
        // section.
        ConfigurationSection items = root.getConfigurationSection("items");

        // name may contain the page number, which is stripped.
        String title = root.isString("name") ? withoutPage(root.getString("name")) : null;
        // The display name falls back to the source id, and the icon starts as a chest until a
        // button supplies one.
        Category category = category(source.id, nameOr(title, source.id), Material.CHEST);
        // Keyed by instance, so two items that compare equal still keep separate positions.
        Map<ShopItem, Integer> positions = new IdentityHashMap<>();

        for (String key : items.getKeys(false)) {
            ConfigurationSection entry = items.getConfigurationSection(key);
            // A scalar under items cannot be an entry; it is reported and skipped.
            if (entry == null) {
                report.warnKey(path(file), "import.reasons.entries-not-sections");
                continue;
            }

            // Links between shops are buttons. The "shop_link" entry type says it directly; a dummy
            // entry whose command opens another shop is recognised by that command.
            if ("shop_link".equalsIgnoreCase(entry.getString("type", ""))) {
                // link() returns null when the target is missing; the null is stored anyway and
                // skipped by hasLinks and by the linking pass.
                links.add(link(source.id, entry, file, report));
                continue;
            }
            String opened = opens(entry);
            if (opened != null) {
                // A dummy entry that runs a shop-opening command is treated as a link, not as a
                // product.
                links.add(new Link(source.id, opened, entry, file));
                continue;
            }

            // guarded() wraps readItem; a null result means the entry was skipped and nothing of
            // it is recorded.
            ShopItem item = guarded(key, file, report, () -> readItem(entry, file, report));
            if (item == null) continue;

            // enablePermissions applies at the shop; this applies to one item.
            if (root.getBoolean("enablePerItemPermissions", false)) {
                require(item.getRequirements(), "item_permission",
                        "shopguiplus.item." + source.id + "." + key, "&cYou cannot buy this.");
            }
            add(category, item);
            positions.put(item, position(entry));
            // Keyed as lowercase shop key, "|", lowercase item key, such as "ores|diamond";
            // scoped() builds the same form to find item-scoped modifiers.
            itemIds.put(source.key() + "|" + key.toLowerCase(Locale.ENGLISH), item.getIdentifier());
        }

        // Slots are per page, so pages have to be laid end to end rather than stacked.
        category.getItems().sort((a, b) -> Integer.compare(
                positions.getOrDefault(a, Integer.MAX_VALUE), positions.getOrDefault(b, Integer.MAX_VALUE)));

        // A shop with no items is still kept if it links elsewhere, so the linking pass can place
        // other shops under it.
        if (category.getItems().isEmpty() && !hasLinks(links, source.id)) {
            report.warnKey(path(file), "import.reasons.nothing-readable", "%name%", source.id);
            return null;
        }

        String currency = currency(root.getString("economy"), file, report);
        // Money is the default currency, so it is left unset; only another economy name is stored.
        if (!currency.isEmpty() && !"money".equals(currency)) {
            category.setCurrency(currency);
        }

        // Button decoration comes first and may hide the category when no button opens it.
        decorateCategory(category, button, file, report);
        category.setBuyMessage(message(root.getString("messageBuy")));
        category.setSellMessage(message(root.getString("messageSell")));
        category.setCannotAffordMessage(message(root.getString("messageCannotAfford")));
        clicks(category, root);

        conditions(category, root, source.id, file, report);
        reportUnread(root, SHOP_KEYS, file, report);
        return category;
    }

    /** The shop a dummy item opens, recognised by the command it runs rather than by its name. */
    private static String opens(ConfigurationSection entry) {
        // Only dummy entries qualify; any other type is read as a product even if it runs a shop
        // command.
        if (!"dummy".equalsIgnoreCase(entry.getString("type", ""))) return null;
        // Player and console command lists are both searched, and the first matching command wins.
        for (String key : new String[] {"commandsOnClick", "commandsOnClickConsole"}) {
            for (String command : entry.getStringList(key)) {
                // matches() needs the whole trimmed command to fit; "/shop ores %player%" yields
                // "ores", while a command with extra words yields nothing.
                Matcher matcher = OPEN_SHOP.matcher(command.trim());
                if (matcher.matches()) return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Click actions from config.yml, overridden by the shop's own.
     */
    private void clicks(Category category, ConfigurationSection root) {
        // A copy, so one shop's overrides never leak into the global map or into other shops.
        Map<String, String> mappings = new LinkedHashMap<>(clickActions);
        ConfigurationSection own = root.getConfigurationSection("clickActions");
        if (own != null) {
            for (String click : own.getKeys(false)) {
                // A trigger the shop defines replaces the global action for that trigger; other
                // triggers keep the global one.
                mappings.put(click.toUpperCase(Locale.ENGLISH),
                        own.getString(click, "").toUpperCase(Locale.ENGLISH));
            }
        }

        // With the quantity screen disabled, a click buys or sells a single unit.
        boolean buyScreen = root.getBoolean("enableBuyGUI", this.buyScreen);
        boolean sellScreen = root.getBoolean("enableSellGUI", this.sellScreen);
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {
            // For example, LEFT -> BUY with the buy screen off becomes LEFT -> BUY_ONE; the sell
            // side works the same way.
            if (!buyScreen && "BUY".equals(mapping.getValue())) {
                mapping.setValue("BUY_ONE");
            } else if (!sellScreen && "SELL".equals(mapping.getValue())) {
                mapping.setValue("SELL_ONE");
            }
        }

        // With no mappings anywhere, the category keeps whatever default it already has.
        if (!mappings.isEmpty()) category.setClickMappings(mappings);
    }

    /** A page-major position, so a page-1 slot can never outrank a page-9 slot. */
    private static int position(ConfigurationSection entry) {
        // A pages list takes its first entry; the page is at least 1, so a page of 0 or below
        // counts as page 1.
        int page = Math.max(1, entry.isList("pages") ? first(entry.getStringList("pages"), 1) : entry.getInt("page", 1));
        int slot = entry.isList("slots") ? first(entry.getStringList("slots"), 0) : entry.getInt("slot", 0);
        // For example, page 2 and slot 5 give 2005. A negative slot counts as 0, and slots are
        // assumed to stay below 1000 so they never spill into the next page.
        return page * 1000 + Math.max(0, slot);
    }

    private static int first(List<String> values, int fallback) {
        if (values.isEmpty()) return fallback;
        try {
            // A range entry such as "3-7" yields its first number, 3; text that is not a number
            // returns the fallback.
            return Integer.parseInt(values.get(0).split("-")[0].trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static boolean hasLinks(List<Link> links, String category) {
        for (Link link : links) {
            // Null entries come from links whose target was missing; ids are compared without
            // regard to case.
            if (link != null && link.from.equalsIgnoreCase(category)) return true;
        }
        return false;
    }

    // ---- Categories ----------------------------------------------------------------------

    /**
     * Orders and decorates a category from its {@code shopMenuItems} button.
     */
    private void decorateCategory(Category category, ConfigurationSection button, File file, ImportReport report) {
        // Without a menu button nothing opens the shop, so it starts hidden; the linking pass may
        // later reveal it under another shop.
        if (button == null) {
            // A shop with no button is opened by nothing, so it is hidden.
            category.setHidden(true);
            return;
        }

        ConfigurationSection stack = button.getConfigurationSection("item");
        // Page-major order.
        category.setOrder(button.getInt("page", 0) * 1000 + button.getInt("slot", 0));
        // Without an item section the button still sets the order, but the name and icon stay as
        // readShop created them.
        if (stack != null) {
            ComplexMaterial icon = icon(stack, file, report);
            button(category, stack.getString("name"), stack.getStringList("lore"), icon,
                    model(stack), stack.getBoolean("glow", false));
        }
    }

    private void conditions(Category category, ConfigurationSection root, String id, File file,
                            ImportReport report) {
        // The node uses the shop id as written, for example shopguiplus.shops.ores.
        if (root.getBoolean("enablePermissions", false)) {
            Conditions.setPermission(category.getConditions(), "shopguiplus.shops." + id);
        }

        // Each blacklisted world becomes its own negated world check, named blocked_world_1,
        // blocked_world_2 and so on, so none replaces another.
        int index = 1;
        for (String world : root.getStringList("worldsBlacklist")) {
            Requirement check = new Requirement();
            check.setType("world");
            check.setWorld(world);
            check.setNegate(true);
            category.getConditions().getChecks().put("blocked_world_" + index++, check);
        }

        List<String> allowed = root.getStringList("worldsWhitelist");
        // A whitelist with exactly one world becomes a positive world check; an empty list adds
        // nothing.
        if (allowed.size() == 1) {
            Requirement check = new Requirement();
            check.setType("world");
            check.setWorld(allowed.get(0));
            category.getConditions().getChecks().put("world", check);
        } else if (allowed.size() > 1) {
            // Only a single required world is imported.
            report.warnKey(path(file), "import.reasons.worlds-several", "%name%", id);
        }
    }

    // ---- Links ---------------------------------------------------------------------------

    private Link link(String from, ConfigurationSection entry, File file, ImportReport report) {
        // The target is read from link.shop when link is a section, otherwise from a shop key on
        // the entry itself.
        String target = entry.isConfigurationSection("link") ? entry.getString("link.shop") : entry.getString("shop");
        if (target == null || target.isEmpty()) {
            report.warnKey(path(file), "import.reasons.entry-empty", "%type%", "shop_link");
            return null;
        }
        return new Link(from, target, entry, file);
    }

    /**
     * Moves each hidden shop a link opens under the shop linking to it. File order is arbitrary,
     * so this runs once everything has been read.
     */
    private void link(Shop shop, List<Link> links, ImportReport report) {
        for (Link link : links) {
            if (link == null) continue;
            // Either category may be missing, because a shop with nothing readable was never
            // added.
            Category target = shop.getCategory(link.to);
            Category from = shop.getCategory(link.from);
            if (target == null || from == null) {
                report.warnKey(path(link.file), "import.reasons.target-not-imported",
                        "%name%", link.from, "%target%", link.to);
                continue;
            }
            // A shop linking to itself changes nothing.
            if (target == from) continue;

            // Only a hidden top-level target that canParent accepts is moved. A target that is
            // already visible at top level is reported as redundant; any other refusal is skipped
            // without a warning.
            if (!target.isHidden() || !target.isTopLevel() || !shop.canParent(target, from.getIdentifier())) {
                if (target.isTopLevel() && !target.isHidden()) {
                    // The target is reachable from the main menu anyway.
                    report.warnKey(path(link.file), "import.reasons.link-redundant",
                            "%name%", link.from, "%target%", link.to);
                }
                continue;
            }

            // Parenting reveals the target under the linking shop and orders it by the link
            // entry's page and slot, with the page defaulting to 1.
            target.setParent(from.getIdentifier());
            target.setHidden(false);
            target.setOrder(link.entry.getInt("page", 1) * 1000 + link.entry.getInt("slot", 0));

            // A hidden target had no menu button, so the link entry supplies its icon, name, lore,
            // model and glow.
            ConfigurationSection shown = shown(link.entry);
            if (shown != null) {
                button(target, shown.getString("name"), shown.getStringList("lore"), icon(shown, link.file, report),
                        model(shown), shown.getBoolean("glow", false));
            }
        }

        // Categories with neither items nor children are dropped.
        for (Category category : new ArrayList<>(shop.getCategories())) {
            if (category.getItems().isEmpty() && shop.getChildren(category).isEmpty()) {
                shop.getCategories().remove(category);
            }
        }
    }

    /** A shop name with its page placeholder removed. */
    static String withoutPage(String name) {
        // A parenthesised group holding the placeholder goes first, then any bare placeholder:
        // "&a&lShop (%page%/2)" becomes "&a&lShop", and "Page %page%" becomes "Page".
        return name.replaceAll("\\s*\\([^()]*%page%[^()]*\\)", "").replace("%page%", "").trim();
    }

    /** The display item for an entry: {@code placeholder} if present, otherwise {@code item}. */
    private static ConfigurationSection shown(ConfigurationSection entry) {
        // With no placeholder and no item section this returns null, and callers then fall back to
        // a material key on the entry.
        return entry.isConfigurationSection("placeholder") ? entry.getConfigurationSection("placeholder")
                                                           : entry.getConfigurationSection("item");
    }

    // ---- Items ---------------------------------------------------------------------------

    private ShopItem readItem(ConfigurationSection entry, File file, ImportReport report) {
        // An entry without a type is an ordinary item.
        String type = entry.getString("type", "item").toLowerCase(Locale.ENGLISH);
        ShopItem item;
        switch (type) {
            case "item":
                item = plain(entry, file, report);
                break;
            case "command":
                item = command(entry, file, report);
                break;
            case "permission":
                item = permission(entry, file, report);
                break;
            case "enchantment":
                item = enchantment(entry, file, report);
                break;
            case "dummy":
            // Dummy and special entries are buttons and are dropped without a warning; dummies
            // that open shops were already turned into links.
            case "special":
                // Buttons, not products.
                return null;
            default:
                report.warnKey(path(file), "import.reasons.option-unsupported", "%option%", type);
                return null;
        }
        // The type readers return null after reporting why, so nothing further is applied.
        if (item == null) return null;

        positions(entry, file, report);
        // hooks() appends to the commands the type reader already set, so command, permission and
        // enchantment commands stay first.
        hooks(item, entry);
        item.setBuyMessage(message(entry.getString("messageBuy")));
        item.setSellMessage(message(entry.getString("messageSell")));
        item.setCannotAffordMessage(message(entry.getString("messageCannotAfford")));
        // Runs after the type reader, so required permissions land in the same requirements object
        // the enchantment reader installs.
        requiredPermissions(item, entry);
        item.setFree(isZero(entry, "buyPrice"));
        reportUnread(entry, ENTRY_KEYS, file, report);
        return item;
    }

    /** An {@code item} entry, granting its item and showing its placeholder if it has one. */
    private ShopItem plain(ConfigurationSection entry, File file, ImportReport report) {
        ConfigurationSection given = entry.getConfigurationSection("item");
        ConfigurationSection placeholder = entry.getConfigurationSection("placeholder");
        // An item section is read through icon(), which also handles external sources and heads;
        // otherwise a material key on the entry is used.
        ComplexMaterial material = given == null ? material(entry, file, report) : icon(given, file, report);
        if (material == null) return null;

        // Without an item section the entry sells a single unit.
        int amount = given == null ? 1 : quantity(given);
        ShopItem item = shown(entry, material, amount, file, report);
        // Without a placeholder, the shown stack is the product, so seeding copies it as the
        // granted item.
        if (placeholder == null) {
            // The item is what is bought, so it is what is granted.
            item.seedPurchaseItem();
        } else {
            // With a placeholder, give() builds a separate granted item from the item section, and
            // extras decorates that granted item as well.
            extras(give(item, material, amount, given), given, file, report);
        }
        return item;
    }

    /**
     * The item to show: {@code placeholder} when given, else the item itself.
     */
    private ShopItem shown(ConfigurationSection entry, ComplexMaterial fallback, int amount, File file,
                           ImportReport report) {
        ConfigurationSection placeholder = entry.getConfigurationSection("placeholder");
        ConfigurationSection stack = placeholder != null ? placeholder : entry.getConfigurationSection("item");
        // If the placeholder's material cannot be read, the real item's material is shown instead.
        ComplexMaterial material = placeholder == null ? null : icon(placeholder, file, report);
        ShopItem item = item(material == null ? fallback : material, amount,
                price(entry, "buyPrice", file, report), price(entry, "sellPrice", file, report));
        // Decoration comes from the placeholder when there is one; otherwise it comes from the
        // item section.
        extras(item, stack, file, report);
        return item;
    }

    private void extras(ItemDefinition item, ConfigurationSection stack, File file, ImportReport report) {
        // An entry that names its material directly has no section to decorate.
        if (stack == null) return;

        decorate(item, stack);

        // Only the plain "model" key is read here; model() also accepts the other three spellings,
        // for category buttons.
        if (stack.isInt("model")) item.setModelData(stack.getInt("model"));

        if (stack.isConfigurationSection("potion")) {
            ConfigurationSection potion = stack.getConfigurationSection("potion");
            // Level 2 or higher counts as the upgraded potion; potionKey combines that with the
            // extended flag.
            item.setPotionType(potionKey(potion.getString("type"),
                    potion.getBoolean("extended", false), potion.getInt("level", 1) >= 2));
            if (potion.contains("color")) item.setRgb(rgb(potion.get("color")));
        }
        // Runs after the potion colour, so a colour on the stack replaces the potion's.
        if (stack.contains("color")) item.setRgb(rgb(stack.get("color")));

        if (stack.isList("patterns")) {
            List<String> patterns = new ArrayList<>();
            for (String line : stack.getStringList("patterns")) {
                // Lines bannerPattern cannot read are dropped while the rest are kept.
                String pattern = bannerPattern(line);
                if (pattern != null) patterns.add(pattern);
            }
            item.setBannerPatterns(patterns);
        } else if (stack.isConfigurationSection("patterns")) {
            ConfigurationSection listed = stack.getConfigurationSection("patterns");
            List<String> patterns = new ArrayList<>();
            for (String key : listed.getKeys(false)) {
                // Each pattern becomes "COLOR;TYPE", with BLACK and BASE as defaults; {color: red,
                // type: stripe_top} gives "RED;STRIPE_TOP".
                patterns.add(listed.getString(key + ".color", "BLACK").toUpperCase(Locale.ENGLISH) + ";"
                        + listed.getString(key + ".type", "BASE").toUpperCase(Locale.ENGLISH));
            }
            item.setBannerPatterns(patterns);
        }

        // The instrument may be given without its "_goat_horn" suffix.
        if (stack.isString("musicInstrument")) {
            // For example, "ponder" becomes "ponder_goat_horn", and a value that already ends in
            // the suffix is kept as it is.
            String instrument = stack.getString("musicInstrument").toLowerCase(Locale.ENGLISH);
            item.setInstrument(instrument.endsWith("_goat_horn") ? instrument : instrument + "_goat_horn");
        }

        // Damage is not carried over, which is reported.
        if (stack.getInt("damage", 0) > 0 && hasDurability(item.getMaterial())) {
            report.warnKey(path(file), "import.reasons.damaged-reset");
        }

        // Fireworks and unbreakability are kept by storing a serialized itemstack.
        Set<String> read = stackKeys();
        if (built(item, stack)) read.addAll(Arrays.asList("fireworkpower", "fireworkeffects", "unbreakable"));

        reportUnread(stack, read, file, report);
    }

    /** The lowercase stack keys this importer reads. */
    private static Set<String> stackKeys() {
        // A copy, so the shared constant is never changed; provider keys are lowercased to match
        // the lowercase entries of STACK_KEYS.
        Set<String> keys = new HashSet<>(STACK_KEYS);
        for (String provider : PROVIDERS.keySet()) keys.add(provider.toLowerCase(Locale.ENGLISH));
        // These two are added on their own because provider() reads them as nested sections rather
        // than as plain keys.
        keys.add("mmoitems");
        keys.add("mythicmobs");
        for (String unsupported : UNSUPPORTED_PROVIDERS) keys.add(unsupported.toLowerCase(Locale.ENGLISH));
        return keys;
    }

    /**
     * Bakes fireworks and unbreakability into an itemstack, but only when there is something to
     * preserve — an ordinary item stays plain.
     */
    private static boolean built(ItemDefinition item, ConfigurationSection stack) {
        // An empty fireworkEffects section still counts, since only its presence is checked.
        boolean firework = stack.contains("fireworkPower") || stack.isConfigurationSection("fireworkEffects");
        boolean unbreakable = stack.getBoolean("unbreakable", false);
        if (!firework && !unbreakable) return false;

        // Building a stack needs a running server and a vanilla material.
        if (Bukkit.getServer() == null || item.getMaterial().getMaterial() == null) return false;
        try {
            ItemStack stackItem = item.getMaterial().parseItem();
            ItemMeta meta = stackItem == null ? null : stackItem.getItemMeta();
            // A material without meta cannot carry either property, so nothing is stored.
            if (meta == null) return false;
            if (unbreakable) meta.setUnbreakable(true);
            // Unbreakable applies to any meta; firework settings only apply when the meta is a
            // firework's.
            if (firework && meta instanceof FireworkMeta) fireworks((FireworkMeta) meta, stack);
            stackItem.setItemMeta(meta);
            // Stored as a one-element list, the form serializeListToBase64 writes.
            item.setItemData(BukkitSerialization.serializeListToBase64(Collections.singletonList(stackItem)));
            return true;
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    private static void fireworks(FireworkMeta meta, ConfigurationSection stack) {
        if (stack.contains("fireworkPower")) {
            // Clamped to 0..127, so 200 becomes 127 and -3 becomes 0.
            meta.setPower(Math.max(0, Math.min(127, stack.getInt("fireworkPower"))));
        }

        ConfigurationSection effects = stack.getConfigurationSection("fireworkEffects");
        if (effects == null) return;
        for (String key : effects.getKeys(false)) {
            ConfigurationSection effect = effects.getConfigurationSection(key);
            if (effect == null) continue;

            // The type defaults to BALL; an unknown name throws, which built() catches.
            FireworkEffect.Builder builder = FireworkEffect.builder()
                    .with(FireworkEffect.Type.valueOf(effect.getString("type", "BALL").toUpperCase(Locale.ENGLISH)))
                    .flicker(effect.getBoolean("flicker", false))
                    .trail(effect.getBoolean("trail", false));
            for (String colour : effect.getStringList("colors")) {
                // Colours go through rgb() and then ItemParsers.color; ones it cannot read are
                // skipped and the rest kept.
                Color parsed = ItemParsers.color(rgb(colour));
                if (parsed != null) builder.withColor(parsed);
            }
            for (String colour : effect.getStringList("fadeColors")) {
                Color parsed = ItemParsers.color(rgb(colour));
                if (parsed != null) builder.withFade(parsed);
            }
            meta.addEffect(builder.build());
        }
    }

    /** Whether a material carries durability. */
    private static boolean hasDurability(ComplexMaterial material) {
        // External-source materials have no vanilla material and therefore count as having no
        // durability.
        Material parsed = material == null || material.getMaterial() == null ? null : material.getMaterial();
        return parsed != null && parsed.getMaxDurability() > 0;
    }

    /** Custom model data, under any of four spellings of its key. */
    private static int model(ConfigurationSection stack) {
        // The first key holding an integer wins, in this order; 0 means no model data.
        for (String key : new String[] {"model", "model-data", "customModelData", "custom-model-data"}) {
            if (stack.isInt(key)) return stack.getInt(key);
        }
        return 0;
    }

    // ---- Hooks ---------------------------------------------------------------------------

    private void hooks(ShopItem item, ConfigurationSection entry) {
        // Copies of the lists the type reader already set, so its commands are kept and these are
        // appended after them.
        List<String> buy = new ArrayList<>(item.getPurchaseCommands());
        List<String> sell = new ArrayList<>(item.getSellCommands());

        // Console commands are kept as they are; commands run by the player get a "*" prefix.
        for (String line : entry.getStringList("commandsOnBuyConsole")) buy.add(placeholders(line));
        for (String line : entry.getStringList("commandsOnBuy")) buy.add("*" + placeholders(line));
        for (String line : entry.getStringList("commandsOnSellConsole")) sell.add(placeholders(line));
        for (String line : entry.getStringList("commandsOnSell")) sell.add("*" + placeholders(line));

        item.setPurchaseCommands(buy);
        item.setSellCommands(sell);
    }

    private void requiredPermissions(ShopItem item, ConfigurationSection entry) {
        int index = 1;
        // Checks are named required_1, required_2 and so on, in list order, so each node gets its
        // own entry.
        for (String node : entry.getStringList("requiredPermissions")) {
            require(item.getRequirements(), "required_" + index++, node, "&cYou cannot buy this.");
        }
    }

    /**
     * A permission check whose deny action sends the message; putting it under an existing name
     * replaces that check.
     */
    private static void require(Requirements requirements, String name, String node, String deny) {
        Requirement check = new Requirement();
        check.setType("permission");
        check.setPermission(node);
        check.setDenyActions(Lists.newArrayList("[MESSAGE] " + deny));
        requirements.getChecks().put(name, check);
    }

    /** A coloured message, with any currency symbol before {@code %price%} removed. */
    static String message(String text) {
        // A missing or blank message becomes the empty string.
        if (text == null || text.trim().isEmpty()) return "";
        // A currency sign right before the price placeholder is dropped along with at most one
        // space: "Paid $%price%" and "Paid € %price%" both end in "Paid %price%".
        return color(placeholders(text)).replaceAll("[\\$€£¥]\\s?%price%", "%price%");
    }

    /** Lowercases the uppercase player and amount placeholders. */
    static String placeholders(String command) {
        // Only these exact uppercase forms are rewritten; mixed case such as %Player% is left
        // alone.
        return command.replace("%PLAYER%", "%player%").replace("%AMOUNT%", "%amount%");
    }

    // ---- Commands ------------------------------------------------------------------------

    private ShopItem command(ConfigurationSection entry, File file, ImportReport report) {
        List<String> commands = entry.getStringList("commands");
        // A command entry with no commands grants nothing, so it is reported and skipped.
        if (commands.isEmpty()) {
            report.warnKey(path(file), "import.reasons.entry-empty", "%type%", "command");
            return null;
        }

        // A command entry still needs a display item.
        ShopItem item = display(entry, file, report);
        if (item == null) return null;

        // runAsBuyer uses the same "*" prefix as the player commands in hooks().
        String prefix = entry.getBoolean("runAsBuyer", false) ? "*" : "";
        List<String> converted = new ArrayList<>();
        for (String line : commands) converted.add(prefix + placeholders(line));
        item.setPurchaseCommands(converted);
        // Commands cannot be handed back, so the entry can never be sold.
        item.setSellPrice(0);

        // Commands that neither run once for the whole purchase nor use %AMOUNT% are limited to one
        // unit per purchase.
        boolean once = entry.getBoolean("runSingleCommand", false)
                || String.join(" ", commands).toUpperCase(Locale.ENGLISH).contains("%AMOUNT%");
        if (!once) {
            item.setMaxPerPurchase(1);
        } else if (entry.contains("commandsLimit")) {
            item.setMaxPerPurchase(Math.max(1, entry.getInt("commandsLimit", 1)));
        }
        return item;
    }

    /** The display item of an entry that grants nothing itself. */
    private ShopItem display(ConfigurationSection entry, File file, ImportReport report) {
        // Uses the placeholder if there is one, otherwise the item section, otherwise a material
        // key on the entry; the shown amount is always 1.
        ConfigurationSection stack = shown(entry);
        ComplexMaterial material = stack == null ? material(entry, file, report) : icon(stack, file, report);
        if (material == null) return null;

        ShopItem item = item(material, 1, price(entry, "buyPrice", file, report), price(entry, "sellPrice", file,
                report));
        extras(item, stack, file, report);
        return item;
    }

    // ---- Permissions ---------------------------------------------------------------------

    /**
     * Grants the permission through LuckPerms commands. That is a side effect the shop does not
     * own, which is why it is reported.
     */
    private ShopItem permission(ConfigurationSection entry, File file, ImportReport report) {
        // A single permission key and a list or section are all combined; blank nodes are removed
        // before this point.
        List<String[]> nodes = nodes(entry);
        if (nodes.isEmpty()) {
            report.warnKey(path(file), "import.reasons.entry-empty", "%type%", "permission");
            return null;
        }

        ShopItem item = display(entry, file, report);
        if (item == null) return null;

        List<String> give = new ArrayList<>();
        List<String> take = new ArrayList<>();
        for (String[] node : nodes) {
            // A world adds a context to both commands: node fly in world nether gives "lp user
            // %player% permission set fly true world=nether".
            String context = node[1] == null ? "" : " world=" + node[1];
            give.add("lp user %player% permission set " + node[0] + " true" + context);
            take.add("lp user %player% permission unset " + node[0] + context);
        }

        // Not buyable again while the first permission is already held.
        Requirement owned = new Requirement();
        owned.setType("permission");
        owned.setNegate(true);
        owned.setPermission(nodes.get(0)[0]);
        owned.setDenyActions(Lists.newArrayList("[MESSAGE] &cYou already have this."));
        item.getRequirements().getChecks().put("owned", owned);

        item.setPurchaseCommands(give);
        // Unset commands are only added when the entry can be sold back at a positive price.
        if (item.getSellPrice() > 0) item.setSellCommands(take);

        // Reported for every imported permission entry, because granting runs through external
        // commands.
        report.warnKey(path(file), "import.reasons.permission-commands");
        return item;
    }

    private static List<String[]> nodes(ConfigurationSection entry) {
        List<String[]> nodes = new ArrayList<>();
        // The single permission key comes first, so it is the node the owned check uses.
        if (entry.isString("permission")) nodes.add(new String[] {entry.getString("permission"), null});

        if (entry.isList("permissions")) {
            for (String node : entry.getStringList("permissions")) nodes.add(new String[] {node, null});
        } else if (entry.isConfigurationSection("permissions")) {
            ConfigurationSection listed = entry.getConfigurationSection("permissions");
            for (String key : listed.getKeys(false)) {
                // Section form: each child may add a world, which stays null when absent.
                nodes.add(new String[] {listed.getString(key + ".permission"), listed.getString(key + ".world")});
            }
        }

        nodes.removeIf(node -> node[0] == null || node[0].trim().isEmpty());
        return nodes;
    }

    // ---- Enchantments --------------------------------------------------------------------

    /** Enchants through a command, requiring a held item the enchantment can go on. */
    private ShopItem enchantment(ConfigurationSection entry, File file, ImportReport report) {
        String enchantment = entry.getString("enchantment");
        if (enchantment == null || enchantment.isEmpty()) {
            report.warnKey(path(file), "import.reasons.entry-empty", "%type%", "enchantment");
            return null;
        }

        ShopItem item = display(entry, file, report);
        if (item == null) return null;
        // enchantmentLevel takes precedence over level; the result is at least 1.
        int level = Math.max(1, entry.contains("enchantmentLevel") ? entry.getInt("enchantmentLevel", 1)
                                                                   : entry.getInt("level", 1));

        // Replaces any requirements the item had; readItem adds required permissions afterwards,
        // so those still apply.
        Requirements holding = new Requirements();
        Requirement check = new Requirement();
        check.setType("enchantment");
        check.setEnchantment(enchantment);
        check.setDenyActions(Lists.newArrayList("[MESSAGE] &cHold something this can go on first."));
        holding.getChecks().put("holding", check);
        item.setRequirements(holding);

        // Nothing is handed over, so there is nothing to sell back.
        item.setPurchaseCommands(Lists.newArrayList("enchant %player% " + enchantment.toLowerCase(Locale.ENGLISH)
                + " " + level));
        item.setSellPrice(0);
        return item;
    }

    // ---- Materials ---------------------------------------------------------------------

    /** The {@code material} named directly on an entry. */
    private ComplexMaterial material(ConfigurationSection entry, File file, ImportReport report) {
        String material = entry.getString("material");
        // A missing material is reported through noMaterial and the entry is skipped by its
        // caller.
        if (material == null) {
            noMaterial(entry, file, report);
            return null;
        }
        return complexMaterial(material, file, report);
    }

    /**
     * The material of an item section: a provider's item if one is named, else its
     * {@code material}, with a player head's skin applied.
     */
    private ComplexMaterial icon(ConfigurationSection stack, File file, ImportReport report) {
        // An external source named on the section takes precedence over its material key.
        String hooked = provider(stack, file, report);
        if (hooked != null) return complexMaterial(hooked, file, report);

        String material = stack.getString("material");
        if (material == null) {
            noMaterial(stack, file, report);
            return null;
        }

        ComplexMaterial parsed = complexMaterial(material, file, report);
        // skin takes precedence over skullOwner.
        String texture = stack.isString("skin") ? stack.getString("skin") : stack.getString("skullOwner");
        // A texture only replaces the material when the section is a vanilla player head; any
        // other result is returned unchanged.
        if (parsed == null || texture == null || parsed.getHookMaterial() != null
                || parsed.getMaterial() != Material.PLAYER_HEAD) return parsed;

        return head(texture);
    }

    private String provider(ConfigurationSection stack, File file, ImportReport report) {
        for (Map.Entry<String, String> provider : PROVIDERS.entrySet()) {
            // An integer value is accepted too and read back as text, so a provider with prefix p
            // and value 42 gives "p:42".
            if (!stack.isString(provider.getKey()) && !stack.isInt(provider.getKey())) continue;
            return provider.getValue() + ":" + stack.getString(provider.getKey());
        }
        // This source needs both type and id, giving "mmoitem:TYPE:ID".
        if (stack.isString("mmoItems.type") && stack.isString("mmoItems.id")) {
            return "mmoitem:" + stack.getString("mmoItems.type") + ":" + stack.getString("mmoItems.id");
        }
        if (stack.isString("mythicMobs.item")) return "mythicitem:" + stack.getString("mythicMobs.item");

        // Each unsupported source present is reported, and the caller falls back to the material
        // key.
        for (String unsupported : UNSUPPORTED_PROVIDERS) {
            if (stack.contains(unsupported)) {
                report.warnKey(path(file), "import.reasons.items-plain", "%source%", unsupported);
            }
        }
        return null;
    }

    /** The stack size, from {@code quantity} or else {@code amount}. */
    private int quantity(ConfigurationSection stack) {
        // quantity takes precedence over amount; with neither the amount is 1.
        return stack.contains("quantity") ? stack.getInt("quantity") : stack.getInt("amount", 1);
    }

    // ---- Database ------------------------------------------------------------------------

    /**
     * Reads the cached player names and UUIDs, and reports how many players have their own price
     * modifiers.
     */
    private Map<String, String> readDatabase(YamlConfiguration config, ImportReport report) {
        Map<String, String> players = new HashMap<>();

        // A null config means sqlite with the default players table.
        String type = config == null ? "sqlite" : config.getString("database.type", "sqlite").toLowerCase(Locale.ENGLISH);
        String wanted = config == null ? "players" : config.getString("database.tableNames.players", "players");
        try (Connection connection = connect(config, type)) {
            if (connection == null) return players;

            // table() decides whether the wanted table exists; a null result ends the read with an
            // empty map.
            String table = table(connection, wanted);
            if (table == null) return players;

            Set<String> columns = columns(connection, table);
            int modified = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM " + quote(connection, table)); ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Names are stored lowercase; a later row with the same name replaces an
                    // earlier one.
                    if (columns.contains("uuid") && columns.contains("name") && rows.getString("name") != null
                            && rows.getString("uuid") != null) {
                        players.put(rows.getString("name").toLowerCase(Locale.ENGLISH), rows.getString("uuid"));
                    }
                    // Counts rows whose stored modifiers change a price, for one summary warning
                    // below.
                    if (columns.contains("pricemodifiers") && modified(rows.getString("priceModifiers"))) {
                        modified++;
                    }
                }
            }
            if (modified > 0) report.warnKey(FOLDER + "/config.yml", "import.reasons.player-price-modifiers",
                    "%players%", String.valueOf(modified));
        } catch (Exception ex) {
            report.warnKey(FOLDER + "/config.yml", "import.reasons.database-unreadable",
                    "%database%", type, "%error%", firstLine(ex.getMessage()));
        }
        return players;
    }

    /**
     * A modifier of 1 is the same as none, so only a number that actually changes a price counts.
     */
    static boolean modified(String json) {
        // A blank value or JSON that cannot be parsed counts as unmodified.
        if (json == null || json.trim().isEmpty()) return false;
        try {
            return modified(JsonParser.parseString(json));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static boolean modified(JsonElement node) {
        // Objects and arrays are searched recursively, so a nested value such as {"ores":
        // {"diamond": 1.5}} counts.
        if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                if (modified(entry.getValue())) return true;
            }
            return false;
        }
        if (node.isJsonArray()) {
            for (JsonElement each : node.getAsJsonArray()) if (modified(each)) return true;
            return false;
        }
        // Only numbers count, and only when they differ from 1 by more than 1e-6; 1.0 is neutral
        // and 1.5 is a change.
        return node.isJsonPrimitive() && node.getAsJsonPrimitive().isNumber()
                && Math.abs(node.getAsDouble() - 1) > 1e-6;
    }

    private Connection connect(YamlConfiguration config, String type) throws Exception {
        // The type is only mysql when config.yml was present, so config is never null on this
        // branch.
        if ("mysql".equals(type)) {
            return mysql(
                    config.getString("database.mySQLHost", "localhost"),
                    config.getInt("database.mySQLPort", 3306),
                    config.getString("database.mySQLDatabase", ""),
                    config.getString("database.mySQLUser", ""),
                    config.getString("database.mySQLPassword", ""),
                    false);
        }

        // The first .db file in the plugin folder is used.
        File[] databases = file(FOLDER).listFiles((dir, name) -> name.toLowerCase(Locale.ENGLISH).endsWith(".db"));
        return databases == null || databases.length == 0 ? null : sqlite(databases[0]);
    }

    // ---- Price modifiers -----------------------------------------------------------------

    private void readModifiers(ImportReport report) {
        File file = file(FOLDER + "/pricemodifiers.yml");
        YamlConfiguration yaml = file.isFile() ? load(file, report) : null;
        ConfigurationSection listed = yaml == null ? null : yaml.getConfigurationSection("priceModifiers");
        if (listed == null) return;

        for (String id : listed.getKeys(false)) {
            ConfigurationSection modifier = listed.getConfigurationSection(id);
            if (modifier == null) continue;

            // Defaults are a global scope, both sides, and a value of 1.
            String scope = modifier.getString("scope", "GLOBAL").toUpperCase(Locale.ENGLISH);
            String type = modifier.getString("type", "BOTH").toUpperCase(Locale.ENGLISH);
            double value = modifier.getDouble("value", 1);
            // One permission node per modifier id.
            String permission = "shopguiplus.pricemodifiers." + id;

            if ("GLOBAL".equals(scope)) {
                // A one-sided modifier leaves the other side at 1.
                report.getPriceModifiers().put(id, new ImportReport.PriceModifier(permission,
                        "SELL".equals(type) ? 1 : value, "BUY".equals(type) ? 1 : value));
                continue;
            }
            // Any scope other than GLOBAL, including SHOP and ITEM, goes through the scoped path.
            scoped(id, modifier, scope, type, value, permission, file, report);
        }
    }

    private void scoped(String id, ConfigurationSection modifier, String scope, String type, double value,
                        String permission, File file, ImportReport report) {
        // Lowercased to match the shop half of the itemIds keys.
        String shop = modifier.getString("shop", "").toLowerCase(Locale.ENGLISH);

        // An item-scoped modifier needs its item to have been imported.
        String item = "";
        if ("ITEM".equals(scope)) {
            // Built like readShop's keys: shop "Ores" and shopItem "Diamond" look up
            // "ores|diamond".
            item = itemIds.getOrDefault(shop + "|" + modifier.getString("shopItem", "").toLowerCase(Locale.ENGLISH), "");
            if (item.isEmpty()) {
                report.warnKey(path(file), "import.reasons.target-not-imported",
                        "%name%", id, "%target%", modifier.getString("shopItem", ""));
                return;
            }
        }

        // Only the sell side is imported; a buy side is reported.
        if (!"BUY".equals(type)) report.add(new ImportReport.SellBoost(id, permission, value, SHOP, shop, item));
        // BUY and BOTH get a warning, since the buy side is not carried over.
        if (!"SELL".equals(type)) {
            report.warnKey(path(file), "import.reasons.modifier-scope", "%name%", id);
        }
    }

    // ---- Transaction log -----------------------------------------------------------------

    /**
     * Parses the log against ShopGUIPlus's own format strings. Lines whose item or player cannot
     * be resolved, or that match no buy or sell format, are counted and reported.
     */
    private void readLog(YamlConfiguration config, Shop shop, Map<String, String> players, ImportReport report) {
        // Rotated files whose names start with the log name are included and lock files are
        // skipped; files are read in the order listFiles returns.
        File[] logs = file(FOLDER).listFiles((dir, name) -> name.toLowerCase(Locale.ENGLISH).startsWith("shop.log")
                && !name.toLowerCase(Locale.ENGLISH).endsWith(".lck"));
        if (logs == null || logs.length == 0) return;

        SimpleDateFormat date = new SimpleDateFormat(
                config == null ? "yyyy/MM/dd HH:mm:ss" : config.getString("log.formatDate", "yyyy/MM/dd HH:mm:ss"));
        // Order matters, since the first matching format wins. Command, permission and enchantment
        // formats come first so the plain buy format cannot claim those lines. A null kind marks a
        // line that is recognised but not imported.
        Map<Pattern, TransactionKind> formats = new LinkedHashMap<>();
        char decimal = separator(config, "numberFormat.decimalSeparator", '.');
        // Shared across all log files, so each category and name pair is searched only once.
        Map<String, ShopItem> lookups = new HashMap<>();
        int unknownItems = 0;
        int unknownPlayers = 0;
        int other = 0;

        // Command, permission and enchantment purchases are recognised but not imported.
        formats.put(format(config, "formatBuyCommand",
                "%player% bought %amount% x %command% command for %price% from %shop% shop"), null);
        formats.put(format(config, "formatBuyPermission",
                "%player% bought %permission% permission for %price% from %shop% shop"), null);
        formats.put(format(config, "formatBuyEnchantment",
                "%player% bought %enchantment% enchantment for %price% from %shop% shop"), null);
        formats.put(format(config, "formatBuy",
                "%player% bought %amount% x %item% for %price% from %shop% shop"), TransactionKind.BUY);
        formats.put(format(config, "formatSell",
                "%player% sold %amount% x %item% for %price% to %shop% shop"), TransactionKind.SELL);
        formats.put(format(config, "formatSellAll",
                "%player% sold all %amount% x %item% for %price% to %shop% shop"), TransactionKind.SELL);

        for (File log : logs) {
            List<String> lines;
            try {
                lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                report.warnKey(path(log), "import.reasons.unreadable", "%error%", firstLine(ex.getMessage()));
                continue;
            }

            for (String line : lines) {
                if (line.trim().isEmpty()) continue;

                // The date is parsed from the start of the line, and the position marks where the
                // message begins.
                ParsePosition position = new ParsePosition(0);
                Date when = date.parse(line, position);
                // Lines without a leading date, such as continuation lines, are counted as
                // skipped.
                if (when == null) {
                    other++;
                    continue;
                }
                String message = line.substring(position.getIndex()).trim();

                Matcher matched = null;
                TransactionKind kind = null;
                for (Map.Entry<Pattern, TransactionKind> format : formats.entrySet()) {
                    Matcher matcher = format.getKey().matcher(message);
                    if (matcher.matches()) {
                        matched = matcher;
                        kind = format.getValue();
                        break;
                    }
                }
                // Both unmatched lines and recognised non-item purchases are counted as skipped.
                if (matched == null || kind == null) {
                    other++;
                    continue;
                }

                Category category = shop.getCategory(group(matched, "shop"));
                // A logged shop that was not imported leaves the item null, and the line counts as
                // an unknown item.
                ShopItem item = category == null ? null : find(category, group(matched, "item"), lookups);
                if (item == null) {
                    unknownItems++;
                    continue;
                }

                String name = group(matched, "player");
                String uuid = uuid(name, players);
                // Names known neither to the database nor to the server are counted and skipped.
                if (uuid == null) {
                    unknownPlayers++;
                    continue;
                }

                // The amount parse is truncated to an integer, with a minimum of 1.
                int count = (int) Math.max(1, number(group(matched, "amount"), decimal));
                Transaction transaction = new Transaction();
                transaction.setLock(new Object());
                transaction.setPlayerUuid(uuid);
                transaction.setPlayerName(name);
                transaction.setShop(SHOP);
                transaction.setItem(Materials.name(item.getMaterial()));
                // Logged lines carry no item data, so only the material name is stored.
                transaction.setItemData("");
                transaction.setKind(kind.name());
                // %amount% is the number of items; the amount is that in units of the item's stack size.
                transaction.setItemCount(count);
                // For example, 128 items of a 64 stack make an amount of 2; 10 of a 64 stack give
                // 0, which is raised to 1.
                transaction.setAmount(Math.max(1, count / Math.max(1, item.getAmount())));
                // Uses the same decimal separator as the amount.
                transaction.setPrice(number(group(matched, "price"), decimal));
                // An empty category currency means the default, stored as money.
                transaction.setCurrency(category.getCurrency().isEmpty() ? "money"
                                                                         : category.getCurrency());
                transaction.setTimestamp(when.getTime());
                report.add(transaction);
            }
        }

        if (unknownItems > 0) {
            report.warnKey(FOLDER + "/shop.log", "import.reasons.unplaced-history",
                    "%count%", String.valueOf(unknownItems));
        }
        if (unknownPlayers > 0) {
            report.warnKey(FOLDER + "/shop.log", "import.reasons.unknown-players",
                    "%count%", String.valueOf(unknownPlayers));
        }
        if (other > 0) {
            report.warnKey(FOLDER + "/shop.log", "import.reasons.log-lines-skipped",
                    "%count%", String.valueOf(other));
        }
    }

    /**
     * Turns a log format into an anchored regex. The default buy format becomes roughly
     * ^(?<player>\S+) bought (?<amount>.+?) x (?<item>.+?) for (?<price>.+?) from (?<shop>\S+)
     * shop$, with the literal text quoted.
     */
    private static Pattern format(YamlConfiguration config, String key, String fallback) {
        String format = config == null ? fallback : config.getString("log." + key, fallback);

        Matcher placeholders = Pattern.compile("%([a-zA-Z]+)%").matcher(format);
        StringBuilder regex = new StringBuilder("^");
        Set<String> used = new HashSet<>();
        int last = 0;
        while (placeholders.find()) {
            regex.append(Pattern.quote(format.substring(last, placeholders.start())));
            String name = placeholders.group(1).toLowerCase(Locale.ENGLISH);
            // Java regex group names must be unique, so a placeholder that repeats, or one such as
            // %command% that is not read, matches lazily without a group.
            if (!used.add(name) || !Arrays.asList("player", "amount", "item", "price", "shop").contains(name)) {
                // Repeated and unread placeholders are matched without being captured.
                regex.append(".+?");
            } else {
                // Player and shop names are matched as a single word.
                regex.append("(?<").append(name).append(">")
                        .append("player".equals(name) || "shop".equals(name) ? "\\S+" : ".+?").append(")");
            }
            last = placeholders.end();
        }
        // Text after the last placeholder is quoted and the match is anchored at the end.
        return Pattern.compile(regex.append(Pattern.quote(format.substring(last))).append("$").toString());
    }

    private static String group(Matcher matcher, String name) {
        // A format without the named placeholder has no such group, so the lookup throws and "" is
        // returned instead.
        try {
            return matcher.group(name);
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }

    private static char separator(YamlConfiguration config, String key, char fallback) {
        String value = config == null ? null : config.getString(key);
        // Only the first character of the configured separator is used; a missing or empty value
        // gives the fallback.
        return value == null || value.isEmpty() ? fallback : value.charAt(0);
    }

    /**
     * A logged number, which may use the configured decimal separator, grouping separators and a
     * k/m/b/t abbreviation that scales it.
     */
    static double number(String text, char decimal) {
        // A missing number counts as 0.
        if (text == null) return 0;
        String digits = text.trim();

        double scale = 1;
        String lower = digits.toLowerCase(Locale.ENGLISH);
        // Only the last character is checked; "2.5k" is scaled by 1,000 to give 2500.
        if (lower.endsWith("k")) {
            scale = 1_000;
        } else if (lower.endsWith("m")) {
            scale = 1_000_000;
        } else if (lower.endsWith("b")) {
            scale = 1_000_000_000;
        } else if (lower.endsWith("t")) {
            scale = 1_000_000_000_000L;
        }

        // Only digits and the configured decimal separator are kept.
        StringBuilder kept = new StringBuilder();
        // Everything else is dropped, including grouping marks, the suffix and any sign. With a
        // comma as the separator, "1.234,5" becomes "1234.5".
        for (char character : digits.toCharArray()) {
            if (Character.isDigit(character)) {
                kept.append(character);
            } else if (character == decimal) {
                kept.append('.');
            }
        }
        try {
            // Nothing kept gives 0, and a malformed result such as "1.2.3" also gives 0.
            return kept.length() == 0 ? 0 : Double.parseDouble(kept.toString()) * scale;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * The first item of a category whose display name, purchase item name or material name matches
     * a logged name once colours are stripped. Results are cached in {@code lookups}.
     */
    private static ShopItem find(Category category, String name, Map<String, ShopItem> lookups) {
        String wanted = plain(name);
        // The cache key includes the category, so the same name in two shops is looked up
        // separately.
        String key = category.getIdentifier().toLowerCase(Locale.ENGLISH) + "|" + wanted;
        // Misses are cached as null as well, so an unknown name is not searched again.
        if (lookups.containsKey(key)) return lookups.get(key);

        ShopItem found = null;
        for (ShopItem item : category.getItems()) {
            List<String> names = new ArrayList<>();
            names.add(plain(item.getDisplayName()));
            if (!item.getPurchaseItems().isEmpty()) {
                names.add(plain(item.getPurchaseItems().get(0).getDisplayName()));
            }
            // Material names are only compared for vanilla materials, after humanize and the same
            // normalisation.
            if (item.getMaterial().getMaterial() != null && !Materials.isCustom(item.getMaterial())) {
                names.add(plain(StringUtil.humanize(Materials.name(item.getMaterial()))));
            }

            // The first item in category order whose name matches wins.
            if (names.contains(wanted)) {
                found = item;
                break;
            }
        }
        // Cached even when nothing was found.
        lookups.put(key, found);
        return found;
    }

    /** Colour codes, hex colours, tags and underscores removed, lowercased, for comparison. */
    private static String plain(String text) {
        // For example, "&a&lDiamond_Sword" becomes "diamond sword" and "<gold>Gold" becomes
        // "gold".
        return text == null ? "" : text.replaceAll("(?i)[&§](#[0-9a-f]{6}|[0-9a-fk-orx])", "")
                .replaceAll("(?i)#[0-9a-f]{6}", "").replaceAll("<[^<>]*>", "").replace('_', ' ').trim()
                .toLowerCase(Locale.ENGLISH);
    }

    /** A player's UUID from the database cache, else from the server's offline players. */
    private static String uuid(String name, Map<String, String> players) {
        // Lookups use lowercase names, matching the keys readDatabase stores.
        String key = name.toLowerCase(Locale.ENGLISH);
        if (!players.containsKey(key)) {
            String found = "";
            try {
                OfflinePlayer player = Bukkit.getOfflinePlayer(name);
                // Only players the server has seen before count; any other result, or a failure,
                // leaves the empty string.
                if (player.hasPlayedBefore()) found = player.getUniqueId().toString();
            } catch (RuntimeException ex) {
                found = "";
            }
            // An empty result is cached too, so the server is asked only once for each name.
            players.put(key, found);
        }
        String known = players.get(key);
        // The empty string marks an unknown player and is turned into null for the caller.
        return known.isEmpty() ? null : known;
    }

    /** A shop section, its identifier and the file to report against. */
    private static final class Source {
        /**
         * The identifier as written, used for category ids and permission nodes; key() gives the
         * lowercase form for maps.
         */
        private final String id;
        private final ConfigurationSection section;
        private final File file;

        private Source(String id, ConfigurationSection section, File file) {
            this.id = id;
            this.section = section;
            this.file = file;
        }

        private String key() {
            return id.toLowerCase(Locale.ENGLISH);
        }
    }

    /** An entry that opens another shop, recorded while categories are still being built. */
    private static final class Link {
        /**
         * The linking shop's id as written; hasLinks compares it without regard to case.
         */
        private final String from;
        private final String to;
        /**
         * The entry that holds the link; its page, slot and display item place and decorate the
         * target.
         */
        private final ConfigurationSection entry;
        private final File file;

        private Link(String from, String to, ConfigurationSection entry, File file) {
            this.from = from;
            this.to = to;
            this.entry = entry;
            this.file = file;
        }
    }
}
